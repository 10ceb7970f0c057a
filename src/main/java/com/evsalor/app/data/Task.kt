package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * A task of the family rota on a given date; mine and myDone are seen from the current user.
 */
@Serializable
data class Task(
    val id: Int = 0,
    val name: String = "",
    val icon: String? = null,
    val description: String? = null,
    val date: String = "",
    val mine: Boolean = false,
    val myDone: Boolean = false,
    val assignees: List<Assignee> = emptyList(),
)

/*
 * Serializable assignee record with an id, names and done flag; defaults let decoding succeed when
 * keys are missing.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Assignee(
    val id: Int = 0,
    val name: String = "",
    val familyName: String = "",
    val done: Boolean = false
)

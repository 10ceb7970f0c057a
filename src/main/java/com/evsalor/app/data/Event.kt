package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * A family event ("compromisso"); acknowledged and attending are the current user's answers
 * ("yes", "no" or "" when not answered yet). Defaults let missing keys decode.
 */
@Serializable
data class Event(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val date: String = "",
    val time: String = "",
    val location: String = "",
    val acknowledged: Boolean = false,
    val attending: String = "",
)

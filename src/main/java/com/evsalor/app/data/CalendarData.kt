/*
 * Serializable bundle of from/to strings with event and task lists.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class CalendarData(
    val from: String = "",
    val to: String = "",
    val events: List<Event> = emptyList(),
    val tasks: List<Task> = emptyList(),
)

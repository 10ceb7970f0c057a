/*
 * Aggregated lists and counts decoded from JSON, with defaults so absent fields decode to empty
 * lists, zero or null.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    val nextEvents: List<Event> = emptyList(),
    val myTasks: List<Task> = emptyList(),
    val pendingAcks: Int = 0,
    val unreadMessages: Int = 0,
    val openSantas: Int = 0,
    val santaReady: Int = 0,
    val user: User? = null,
)

/*
 * Groups one event with its participants and items for serialization.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventDetail(
    val event: Event = Event(),
    val participants: List<Participant> = emptyList(),
    val items: List<Item> = emptyList()
)

/*
 * Serializable message record; every field has a default, so decoding still works when any key is
 * absent.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: Long = 0,
    val conversationId: Int = 0,
    val senderId: Int = 0,
    val senderName: String = "",
    val body: String = "",
    val createdAt: String = "",
)

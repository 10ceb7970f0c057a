/*
 * Posts text to the conversation's messages endpoint, decodes the returned Message and appends it
 * to the list.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evsalor.app.data.Api
import com.evsalor.app.data.Message
import com.evsalor.app.data.body

internal suspend fun sendMessage(id: Int, t: String, messages: SnapshotStateList<Message>) {
    val created = Api.json.decodeFromString<Message>(
        Api.raw("POST", "/api/conversations/$id/messages", body("body" to t))
    )
    // Skips the append when a message with that id is already in the list.
    if (messages.none { it.id == created.id }) messages.add(created)
}

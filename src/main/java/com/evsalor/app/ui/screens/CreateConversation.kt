/*
 * Creates a conversation on the server, then opens it in place of the new-chat screen.
 */
package com.evsalor.app.ui.screens

import androidx.navigation.NavController

import com.evsalor.app.data.Api
import com.evsalor.app.data.Conversation
import com.evsalor.app.data.body

suspend fun createConversation(selected: List<Int>, nav: NavController, groupName: String) {
        // A title is sent only for groups: with one selected user it is empty whatever groupName
        // holds.
        val c: Conversation = Api.json.decodeFromString(
            Conversation.serializer(),
            Api.raw("POST", "/api/conversations", body(
                "user_ids" to selected.toList(),
                "title" to (if (selected.size > 1) groupName.trim() else ""),
            )))
        // Popping "newchat" inclusively makes Back skip the creation screen.
        nav.navigate("conversation/${c.id}") { popUpTo("newchat") { inclusive = true } }
}

/*
 * Renders the conversation at a given index as a row; clicking the row navigates to that
 * conversation's route.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class ConversationListItem(
    private val items: List<com.evsalor.app.data.Conversation>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // The route embeds the conversation id, so id 7 gives "conversation/7".
        ConversationRow(c) { nav.navigate("conversation/${c.id}") }
    }
}

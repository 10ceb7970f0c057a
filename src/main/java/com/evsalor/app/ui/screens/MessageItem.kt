/*
 * Renders one message and uses the message before it to decide whether to show a day divider and a
 * sender label.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evsalor.app.data.Conversation
import com.evsalor.app.data.Message

// uma mensagem com o separador de dia e o remetente (mostrado ou agrupado com a anterior)
internal class MessageItem(
    private val messages: SnapshotStateList<Message>,
    private val myId: Int?,
    private val conversation: Conversation?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = messages[index]
        val prev = messages.getOrNull(index - 1)
        // Days are compared by the first ten createdAt characters; index 0 has no prev, so it
        // always gets a divider.
        val isNewDay = prev == null || prev.createdAt.take(10) != m.createdAt.take(10)
        val mine = m.senderId == myId
        // A null conversation counts as not direct, so sender labels can still appear.
        val showSender = conversation?.kind != "direct" &&
                !mine && (isNewDay || prev?.senderId != m.senderId)
        Column {
            if (isNewDay) DayDivider(m.createdAt.take(10))
            Bubble(m, mine, showSender)
        }
    }
}

/*
 * Private suspend wrapper that forwards the message list, conversation id and loaded flag to
 * fetchNew.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evsalor.app.data.Message

private suspend fun fetchNewMessages(messages: SnapshotStateList<Message>, id: Int, loaded: MutableState<Boolean>) =
    fetchNew(messages, id, loaded)

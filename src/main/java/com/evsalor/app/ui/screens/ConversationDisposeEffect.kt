package com.evsalor.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.evsalor.app.data.Session

// Clears the open conversation marker when this conversation leaves the
// composition, unless another conversation has taken its place meanwhile.
internal class ConversationDisposeEffect(private val id: Int) : DisposableEffectResult {
    override fun dispose() {
        // The id check matters because a newly opened conversation may set its id before this one
        // disposes.
        if (Session.openConversationId == id) Session.openConversationId = null
    }
}

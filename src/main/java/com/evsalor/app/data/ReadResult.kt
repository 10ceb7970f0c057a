package com.evsalor.app.data

import kotlinx.serialization.Serializable

/** Reply to marking a conversation read: the user's unread total over all conversations. */
@Serializable
data class ReadResult(val unreadTotal: Int = 0)

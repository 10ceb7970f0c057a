package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * kind is "all" (everyone), "direct" (two people) or "group"; unread counts for the current user.
 */
@Serializable
data class Conversation(
    val id: Int = 0,
    val kind: String = "group",
    val title: String = "",
    val members: List<Member> = emptyList(),
    val lastMessage: Message? = null,
    val unread: Int = 0,
)

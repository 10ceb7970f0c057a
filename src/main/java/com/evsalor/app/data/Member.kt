/*
 * Serializable id and name pair; defaults make both keys optional during decoding.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: Int = 0,
    val name: String = "",
)

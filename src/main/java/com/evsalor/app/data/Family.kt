/*
 * Serializable family record whose defaulted fields let decoding omit any of them.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Family(
    val id: Int = 0,
    val name: String = "",
    val members: Int = 0,
    val people: List<String> = emptyList()
)

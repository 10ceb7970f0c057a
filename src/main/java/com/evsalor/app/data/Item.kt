/*
 * Serializable item record whose defaulted fields let kotlinx decoding accept input missing any
 * key.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: Int = 0,
    val name: String = "",
    val quantity: String = "",
    val assignedUserId: Int? = null,
    val assignedName: String = "",
    val mine: Boolean = false,
)

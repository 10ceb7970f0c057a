/*
 * Holds one user account as a data class that kotlinx.serialization can encode and decode.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes.
 */
@Serializable
data class User(
    val id: Int = 0,
    val name: String = "",
    val login: String = "",
    val phone: String = "",
    val familyId: Int? = null,
    val familyName: String = "",
    val isAdmin: Boolean = false,
    val status: String = "active",
    val mustChangePassword: Boolean = false
)

/*
 * Serializable authentication reply holding an optional token, user and message plus a pending
 * flag; every field has a default, so absent keys decode.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: User? = null,
    val pending: Boolean = false,
    val message: String? = null
)

/*
 * Serializable pair of given and family names; either field missing from input decodes as an empty
 * string.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SantaFriend(
    val name: String = "",
    val familyName: String = "",
)

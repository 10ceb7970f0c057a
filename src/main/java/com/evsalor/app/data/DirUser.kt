/*
 * Describes one directory user; every property has a default, so kotlinx.serialization can decode
 * records that lack any key.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirUser(
    val id: Int = 0,
    val name: String = "",
    val familyId: Int? = null,
    val familyName: String = "",
    val isAdmin: Boolean = false,
    val online: Boolean = false,
)

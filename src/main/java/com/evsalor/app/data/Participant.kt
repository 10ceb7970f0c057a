/*
 * Serializable participant record whose fields all have defaults, so input may omit any key when
 * decoded.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Participant(
    val id: Int = 0,
    val name: String = "",
    val familyName: String = "",
    val acknowledged: Boolean = false,
    val attending: String = "",
)

/*
 * Holds one record whose fields all have defaults, so kotlinx.serialization can decode input that
 * leaves any of them out.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

/**
 * Dates and budget stay plain strings, so decoding neither parses nor checks them.
 */
@Serializable
data class Santa(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val budget: String = "",
    val exchangeDate: String = "",
    val drawDate: String = "",
    val status: String = "open",
    val drawnAt: String = "",
    val participants: Int = 0,
    val joined: Boolean = false,
    val revealed: Boolean = false
)

/*
 * Serializable server description whose fields all have defaults, so input omitting any of them
 * still decodes.
 */
package com.evsalor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val appName: String = "Nossa Família",
    val version: String = "",
    val selfRegister: String = "approval",
    val hasUsers: Boolean = true,
    val apkAvailable: Boolean = false,
)

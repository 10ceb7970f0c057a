/*
 * Posts the trimmed login and the untrimmed password, then starts a session from the decoded
 * AuthResponse.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evsalor.app.data.Api
import com.evsalor.app.data.AuthResponse
import com.evsalor.app.data.Session
import com.evsalor.app.data.body

internal suspend fun loginSubmit(login: MutableState<String>, password: MutableState<String>) {
    val body = body("login" to login.value.trim(), "password" to password.value)
    val res = Api.json.decodeFromString<AuthResponse>(Api.raw("POST", "/api/auth/login", body))
    // A null token or user throws NullPointerException here, so no session is started.
    Session.login(res.token!!, res.user!!)
}

/*
 * Sends the current and new password to the server and stores the returned user in the session;
 * onDone runs only if the request and decoding do not throw.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evsalor.app.data.Api
import com.evsalor.app.data.Session
import com.evsalor.app.data.User
import com.evsalor.app.data.body

internal suspend fun changePasswordSubmit(onDone: () -> Unit, current: MutableState<String>, newPassword: MutableState<String>) {
    val body = body("current" to current.value, "new" to newPassword.value)
    val res = Api.json.decodeFromString<User>(Api.raw("POST", "/api/me/password", body))
    Session.updateUser(res)
    onDone()
}

/*
 * Sends the registration form and acts on the answer: it either sets a waiting message or logs the
 * new user in.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evsalor.app.data.Api
import com.evsalor.app.data.AuthResponse
import com.evsalor.app.data.Session
import com.evsalor.app.data.User
import com.evsalor.app.data.body

internal suspend fun registerSubmit(
    name: MutableState<String>,
    login: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    family: MutableState<FamilyChoice>,
    doneMessage: MutableState<String?>,
) {
    // Every text field except the password is trimmed, and the family goes as both an id and a new
    // name taken from FamilyChoice.
    val body = body(
        "name" to name.value.trim(),
        "login" to login.value.trim(),
        "phone" to phone.value.trim(),
        "password" to password.value,
        "family_id" to family.value.id,
        "new_family" to family.value.newName,
    )
    val res = Api.json.decodeFromString<AuthResponse>(Api.raw("POST", "/api/auth/register", body))
    // A pending reply, or one with no token, means approval is awaited; the server's message is
    // shown, or a fixed default.
    if (res.pending || res.token == null) {
        doneMessage.value = res.message ?: "Aguarde a aprovação do administrador."
    } else {
        // If there is a token but no user, an empty User() is stored instead.
        Session.login(res.token, res.user ?: User())
    }
}

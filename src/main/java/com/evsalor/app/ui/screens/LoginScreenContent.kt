/*
 * Shows the registration form when registerMode is true and the login form otherwise.
 */
package com.evsalor.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evsalor.app.data.Family
import com.evsalor.app.data.ServerInfo

// ---- login / cadastro ----

@Composable
private fun AnimatedContentScope.LoginScreenContent(
    registerMode: Boolean,
    canRegister: Boolean,
    info: MutableState<ServerInfo?>,
    families: MutableState<List<Family>>,
    registering: MutableState<Boolean>,
) {
    // Each form's callback sets the shared registering flag to the opposite mode, so RegisterForm
    // returns to login and LoginForm opens registration.
    if (registerMode) RegisterForm(info.value, families.value) { registering.value = false }
    else LoginForm(canRegister) { registering.value = true }
}

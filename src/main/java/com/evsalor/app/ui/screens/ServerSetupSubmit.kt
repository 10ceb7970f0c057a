/*
 * Normalizes the typed address, probes it, and saves it only if the probe does not throw.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evsalor.app.data.Api
import com.evsalor.app.data.Session

internal suspend fun serverSetupSubmit(address: MutableState<String>) {
    val url = Session.normalizeServer(address.value)
    Api.probe(url)
    Session.saveServer(url)
}

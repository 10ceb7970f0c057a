/*
 * Ties composables to outside signals for as long as they stay composed. OnResume watches the
 * lifecycle owner and calls its action only on a resume that follows a pause. OnRealtime registers
 * with Realtime.listeners and unregisters on dispose. Both read their lambda through
 * rememberUpdatedState, so the newest one is called without re-registering anything.
 */
package com.evsalor.app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evsalor.app.data.Realtime
import kotlinx.serialization.json.JsonObject

/** The app's one snackbar host, provided by AppRoot. */
val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** Runs [action] each time the screen comes back to the foreground (not on its first start). */
@Composable
fun OnResume(action: () -> Unit) {
    // Always holds the latest action, so the observer below never needs replacing when the lambda
    // changes.
    val current by rememberUpdatedState(action)
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // A new observer is replayed up to the current state, so it gets ON_RESUME at once; left
        // stays false and that replay is skipped.
        var left = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> left = true
                Lifecycle.Event.ON_RESUME -> if (left) { left = false; current() }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}

/** Hands each live event (its type and whole payload) to [handler] while this screen is composed. */
@Composable
fun OnRealtime(handler: (type: String, payload: JsonObject) -> Unit) {
    val current by rememberUpdatedState(handler)
    DisposableEffect(Unit) {
        // A fresh wrapper per effect, so removal by identity takes away exactly this screen's
        // listener.
        val listener: (String, JsonObject) -> Unit = { type, payload -> current(type, payload) }
        Realtime.listeners += listener
        onDispose { Realtime.listeners -= listener }
    }
}

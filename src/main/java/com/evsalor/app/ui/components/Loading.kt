/*
 * Ties suspend work to a composable's coroutine scope and exposes the outcome as Compose state.
 * Runner runs user actions one at a time, keeps a busy flag and sends success text or error text
 * to the snackbar. Loader holds fetched data and an error; rememberLoader builds one per key set
 * and starts its first load. LoaderContent picks between data, error with retry, and spinner.
 */
package com.evsalor.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evsalor.app.ui.theme.Muted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Text shown for a failure: the server's or the app's own message (an ApiException's). */
private fun messageOf(e: Exception) = e.message ?: "Algo deu errado"

/** Runs actions one at a time in the screen's scope; success text and errors go to the snackbar. */
class Runner(private val scope: CoroutineScope, private val snackbar: SnackbarHostState) {
    /**
     * Compose state, so a button reading it, such as BigButton's loading, recomposes when an
     * action starts and ends.
     */
    var busy by mutableStateOf(false)
        private set

    fun run(success: String? = null, block: suspend () -> Unit) {
        // A call made while another runs is dropped, not queued; a double tap runs the block once.
        if (busy) return
        // Set before launching, so a second tap in the same frame already sees it.
        busy = true
        scope.launch {
            val message = try {
                block()
                success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception becomes the snackbar text; on success the text is success,
                // and null shows nothing.
                messageOf(e)
            } finally {
                busy = false
            }
            // Shown outside the screen's scope, so the text stays when the action leaves the screen.
            if (message != null) messages.launch { snackbar.showSnackbar(message) }
        }
    }

    /**
     * Lets a runner be called as runner { … } when success needs no message.
     */
    operator fun invoke(block: suspend () -> Unit) = run(null, block)

    private companion object {
        // One scope shared by all runners; nothing here cancels it, so it outlives every screen.
        val messages = MainScope()
    }
}

/**
 * Remembered without keys, so the first scope and snackbar host are kept for the composable's
 * lifetime.
 */
@Composable
fun rememberRunner(): Runner {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    return remember { Runner(scope, snackbar) }
}

/** Data fetched by [block]: loaded when first shown and again on [reload]. */
class Loader<T>(private val scope: CoroutineScope, internal var block: suspend () -> T) {
    /**
     * Keeps the last good value through reloads and failures; its setter is public, so callers may
     * also write it.
     */
    var data by mutableStateOf<T?>(null)
    /**
     * Cleared only by a successful load; a failed reload leaves the earlier data in place.
     */
    var error by mutableStateOf<String?>(null)
        private set
    private var job: Job? = null

    fun reload() {
        // An earlier fetch still running is cancelled, so a slow old result cannot overwrite a
        // newer one.
        job?.cancel()
        job = scope.launch {
            try {
                data = block()
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = messageOf(e)
            }
        }
    }
}

@Composable
fun <T> rememberLoader(vararg keys: Any?, block: suspend () -> T): Loader<T> {
    val scope = rememberCoroutineScope()
    // New keys make a new Loader with null data, so the spinner shows again and the effect below
    // loads it.
    val loader = remember(*keys) { Loader(scope, block) }
    // After every composition the loader gets the newest block, so reload uses current captured
    // values even when the keys stay the same.
    SideEffect { loader.block = block }
    // Keyed on the loader, so the first load runs once per Loader and not on each recomposition.
    LaunchedEffect(loader) { loader.reload() }
    return loader
}

/** The loaded data, or a spinner while loading, or the error with a retry. */
@Composable
fun <T> LoaderContent(loader: Loader<T>, content: @Composable (T) -> Unit) {
    val data = loader.data
    val error = loader.error
    // Data wins over error: after one success, a failed reload keeps showing the old data and its
    // error stays hidden.
    when {
        data != null -> content(data)
        error != null -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(error, color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { loader.reload() }) { Text("Tentar de novo") }
        }
        else -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    }
}

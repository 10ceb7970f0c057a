/*
 * Keeps a single WebSocket to the server and fans its events out to in-app listeners. Frames
 * arrive on OkHttp's threads; each must parse as a JSON object with a string "type" or it is
 * dropped, and is then posted to the main looper. There, a "message" event may raise
 * Session.unread before every listener is called. Callbacks touch the socket field only inside
 * main-thread posts, and each first checks that its socket is still the current one.
 */
package com.evsalor.app.data

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live connection to the server (`/api/live`, a WebSocket opened with the session's token). Each
 * event `{"type": …, …}` is handed on the main thread to every listener, that is to every
 * OnRealtime on screen; a message for a conversation that is not open counts as unread.
 */
object Realtime {
    /**
     * Each entry is called with the event type and the whole object; OnRealtime adds and removes
     * its own wrapper lambda here.
     */
    val listeners = mutableListOf<(String, JsonObject) -> Unit>()
    private var socket: WebSocket? = null
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Opens the connection when logged in and not already open. */
    fun start() {
        // A second start while a socket exists, even a dying one, does nothing.
        if (socket != null) return
        val server = Session.server ?: return
        val token = Session.token ?: return
        val request = Request.Builder().url("$server/api/live").header("Authorization", "Bearer $token").build()
        socket = Api.client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val event = runCatching { Api.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val type = event["type"]?.jsonPrimitive?.content ?: return
                // The identity check drops frames from a socket that stop() or a later start() has
                // already replaced.
                main.post { if (socket === webSocket) deliver(type, event) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    fun stop() {
        // Code 1000 is WebSocket's normal closure; the field is cleared at once so start() can
        // open a fresh socket.
        socket?.close(1000, null)
        socket = null
    }

    private fun dropped(webSocket: WebSocket) {
        // Clears the field only if it still holds this socket, so a late close from an old socket
        // cannot drop a newer one.
        main.post { if (socket === webSocket) socket = null }
    }

    private fun deliver(type: String, event: JsonObject) {
        if (type == "message") {
            val message = event["message"]?.jsonObject
            val conversation = message?.get("conversation_id")?.jsonPrimitive?.intOrNull
            val sender = message?.get("sender_id")?.jsonPrimitive?.int
            if (conversation != Session.openConversationId && sender != Session.user?.id) Session.unread++
        }
        // Iterates a copy, so a listener that unregisters itself while being called cannot disturb
        // the loop.
        listeners.toList().forEach { it(type, event) }
    }
}

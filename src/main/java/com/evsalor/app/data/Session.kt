/*
 * Holds the login session as a singleton whose fields are Compose state, so UI that reads them
 * recomposes when they change. Server, token and user are mirrored into SharedPreferences. init
 * must run before any save or logout, because those touch the lateinit prefs. login and logout
 * also start and stop Realtime, and clearServer logs out before dropping the server.
 */
package com.evsalor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.decodeFromString

/**
 * Estado de sessão (servidor ativo + token + usuário). Persistido em
 * SharedPreferences; observável via Compose (mutableStateOf).
 */
object Session {
    private lateinit var prefs: SharedPreferences

    var server by mutableStateOf<String?>(null); private set
    var token by mutableStateOf<String?>(null); private set
    var user by mutableStateOf<User?>(null)
    var unread by mutableIntStateOf(0)
    // Conversa atualmente aberta na tela.
    var openConversationId by mutableStateOf<Int?>(null)

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("evsalor", Context.MODE_PRIVATE)
        server = prefs.getString("server", null)
        token = prefs.getString("token", null)
        user = prefs.getString("user", null)?.let {
            // A stored user that fails to decode becomes null instead of throwing.
            runCatching { Api.json.decodeFromString<User>(it) }.getOrNull()
        }
    }

    fun saveServer(url: String) {
        server = url
        prefs.edit().putString("server", url).apply()
    }

    fun clearServer() {
        // Logging out first clears the token and user along with the server.
        logout()
        server = null
        prefs.edit().remove("server").apply()
    }

    fun login(tok: String, u: User) {
        token = tok
        updateUser(u)
        prefs.edit().putString("token", tok).apply()
        // Realtime starts only after the token and user have been set.
        Realtime.start()
    }

    fun updateUser(u: User) {
        user = u
        prefs.edit().putString("user", Api.json.encodeToString(User.serializer(), u)).apply()
    }

    fun logout() {
        Realtime.stop()
        token = null
        user = null
        unread = 0
        prefs.edit().remove("token").remove("user").apply()
    }

    /** Normaliza o servidor digitado (sem esquema -> http://, com porta 8080 se nenhuma for dada). */
    fun normalizeServer(input: String): String {
        var url = input.trim().trimEnd('/')
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
            val host = url.substringAfter("://").substringBefore('/')
            if (!host.contains(':')) url = url.replaceFirst(host, "$host:8080")
        }
        return url
    }
}

/*
 * Sends JSON requests to the configured server and decodes the replies, using one shared OkHttp
 * client and one lenient Json instance. Every call goes through raw. It picks the base URL (the
 * explicit one, else Session.server) and adds the Session token as a Bearer header. It runs the
 * call on the IO dispatcher and turns network, URL and non-2xx failures into ApiException. The
 * reified get/post/put/delete helpers decode raw's text into the caller's type, and body builds
 * the JsonObject payloads they send.
 */
package com.evsalor.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    @PublishedApi
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun raw(method: String, path: String, body: JsonElement? = null, base: String? = null): String =
        withContext(Dispatchers.IO) {
            val baseUrl = (base ?: Session.server) ?: throw ApiException("Servidor não configurado")
            // A GET without a body sends none, but other methods get an empty JSON object, since
            // OkHttp requires a body for methods such as POST and PUT.
            val reqBody = when {
                body != null -> json.encodeToString(JsonElement.serializer(), body).toRequestBody(JSON_TYPE)
                method == "GET" -> null
                else -> "{}".toRequestBody(JSON_TYPE)
            }
            val req = Request.Builder()
                .url((baseUrl + path).toHttpUrlOrNull() ?: throw ApiException("Endereço do servidor inválido"))
                .method(method, reqBody)
                .apply { Session.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            // IOException covers connection failures and timeouts, while IllegalArgumentException
            // is reported as an invalid server address.
            val resp = try {
                client.newCall(req).execute()
            } catch (e: IOException) {
                throw ApiException("Não foi possível falar com o servidor. Confira o Wi-Fi/internet e o endereço do servidor.")
            } catch (e: IllegalArgumentException) {
                throw ApiException("Endereço do servidor inválido")
            }
            resp.use {
                // A missing body reads as an empty string, so an error reply without a body falls
                // back to the generic message.
                val text = it.body?.string() ?: ""
                if (!it.isSuccessful) {
                    // Only a top-level "error" field is read, and any parse failure yields null.
                    val msg = runCatching {
                        json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
                    }.getOrNull()
                    // A 401 on a session that holds a token calls Session.logout on the main
                    // thread before the exception is thrown, except on /api/auth paths.
                    if (it.code == 401 && Session.token != null && !path.startsWith("/api/auth")) {
                        withContext(Dispatchers.Main) { Session.logout() }
                    }
                    // Example: status 400 with {"error":"invalid code"} gives "Invalid code" with
                    // code 400, and an unparseable body gives "Erro 400".
                    throw ApiException(msg?.replaceFirstChar { ch -> ch.uppercase() } ?: "Erro ${it.code}", it.code)
                }
                text
            }
        }

    /**
     * Decoding failures surface as kotlinx.serialization exceptions, not ApiException.
     */
    suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(json.serializersModule.serializer(), raw("GET", path))

    suspend inline fun <reified T> post(path: String, body: JsonElement? = null): T =
        json.decodeFromString(json.serializersModule.serializer(), raw("POST", path, body))

    suspend inline fun <reified T> put(path: String, body: JsonElement? = null): T {
        return json.decodeFromString(json.serializersModule.serializer(), raw("PUT", path, body))
    }

    suspend inline fun <reified T> delete(path: String): T {
        return json.decodeFromString(json.serializersModule.serializer(), raw("DELETE", path))
    }

    /**
     * Uses the given base instead of Session.server, so it works with no server configured.
     */
    suspend fun probe(base: String): ServerInfo =
        json.decodeFromString(ServerInfo.serializer(), raw("GET", "/api/public/info", base = base))

    /**
     * A null familyId is sent as an explicit JSON null, not omitted.
     */
    suspend fun updateMe(name: String, phone: String, familyId: Int?): User =
        put("/api/me", body("name" to name, "phone" to phone, "family_id" to familyId))

    suspend fun createFamily(name: String): Family = post("/api/families", body("name" to name))
}

/** Constrói um corpo JSON a partir de pares chave/valor (String, Number, Boolean, JsonElement, List). */
fun body(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    // A repeated key overwrites the earlier value, because the builder stores entries by key.
    for ((k, v) in pairs) {
        // Numbers in a List stay numeric, while other elements, including booleans and null,
        // become strings through toString, such as "true" or "null".
        when (v) {
            null -> put(k, JsonNull)
            is String -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
            is JsonElement -> put(k, v)
            is List<*> -> put(k, JsonArray(v.map { if (it is Number) JsonPrimitive(it) else JsonPrimitive(it.toString()) }))
            else -> put(k, v.toString())
        }
    }
}

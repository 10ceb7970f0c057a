/*
 * STAND-IN for the family server, NOT the real one. It is a small in-memory replacement used to
 * run and test the app on this machine; it serves only the calls the app makes, on 127.0.0.1.
 *
 * Seed file (JSON, snake_case, every key optional):
 * {
 *   "settings": {"app_name": "Nossa Família", "version": "stub", "self_register": "open" | "approval" | "off"},
 *   "families": [{"id": 1, "name": "Silva"}],
 *   "users": [{"id": 1, "name": "Ana", "login": "ana", "password": "secret1", "phone": "",
 *              "family_id": 1, "is_admin": true, "status": "active" | "pending", "must_change_password": false}],
 *   "events": [{"id": 1, "title": "Almoço", "description": "", "date": "yyyy-MM-dd", "time": "HH:mm", "location": "",
 *               "items": [{"id": 1, "name": "Salada", "quantity": "1 travessa", "assigned_user_id": null}],
 *               "acks": [user ids], "rsvps": {"<user id>": "yes" | "no"}}],
 *   "tasks": [{"id": 1, "name": "Louça", "icon": "🍽", "description": "", "date": "yyyy-MM-dd",
 *              "assignees": [user ids], "done_by": [user ids]}],
 *   "santas": [{"id": 1, "title": "Amigo secreto", "description": "", "budget": "R$ 50", "exchange_date": "yyyy-MM-dd",
 *               "draw_date": "yyyy-MM-dd", "participants": [user ids], "pairs": {"<giver id>": receiver id}}],
 *   "conversations": [{"id": 1, "kind": "all" | "group" | "direct", "title": "", "members": [user ids],
 *                      "messages": [{"sender_id": 1, "body": "Oi", "created_at": "yyyy-MM-ddTHH:mm:ss"}],
 *                      "last_read": {"<user id>": message id}}]
 * }
 * A santa with non-empty "pairs" counts as drawn. Message ids are given in seed order, starting at 1.
 * The "all" conversation (every active user is a member) is created when the seed lacks it.
 * Nothing is written to disk.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.evsalor.stub

import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

// ---- State (also the seed format) ----

@Serializable
class Settings(var appName: String = "Nossa Família", var version: String = "stub", var selfRegister: String = "approval")

@Serializable
class FamilyRec(val id: Int, var name: String)

@Serializable
class UserRec(
    val id: Int,
    var name: String,
    val login: String,
    var password: String = "",
    var phone: String = "",
    var familyId: Int? = null,
    var isAdmin: Boolean = false,
    var status: String = "active",
    var mustChangePassword: Boolean = false,
)

@Serializable
class ItemRec(val id: Int, val name: String, val quantity: String = "", var assignedUserId: Int? = null)

@Serializable
class EventRec(
    val id: Int,
    val title: String,
    val description: String = "",
    val date: String,
    val time: String = "",
    val location: String = "",
    val items: MutableList<ItemRec> = mutableListOf(),
    val acks: MutableSet<Int> = mutableSetOf(),
    val rsvps: MutableMap<Int, String> = mutableMapOf(),
)

@Serializable
class TaskRec(
    val id: Int,
    val name: String,
    val icon: String = "",
    val description: String = "",
    val date: String,
    val assignees: MutableList<Int> = mutableListOf(),
    val doneBy: MutableSet<Int> = mutableSetOf(),
)

@Serializable
class SantaRec(
    val id: Int,
    val title: String,
    val description: String = "",
    val budget: String = "",
    val exchangeDate: String = "",
    val drawDate: String = "",
    val participants: MutableList<Int> = mutableListOf(),
    var pairs: MutableMap<Int, Int> = mutableMapOf(),
    var status: String = "open",
    var drawnAt: String = "",
)

@Serializable
class MessageRec(var id: Long = 0, val senderId: Int, val body: String, val createdAt: String = "")

@Serializable
class ConversationRec(
    val id: Int,
    val kind: String = "group",
    val title: String = "",
    val members: MutableList<Int> = mutableListOf(),
    val messages: MutableList<MessageRec> = mutableListOf(),
    val lastRead: MutableMap<Int, Long> = mutableMapOf(),
)

@Serializable
class Db(
    val settings: Settings = Settings(),
    val families: MutableList<FamilyRec> = mutableListOf(),
    val users: MutableList<UserRec> = mutableListOf(),
    val events: MutableList<EventRec> = mutableListOf(),
    val tasks: MutableList<TaskRec> = mutableListOf(),
    val santas: MutableList<SantaRec> = mutableListOf(),
    val conversations: MutableList<ConversationRec> = mutableListOf(),
)

private class ApiError(val code: Int, message: String) : Exception(message)

private val seedFormat = Json { ignoreUnknownKeys = true; namingStrategy = JsonNamingStrategy.SnakeCase }
private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

private fun now(): String = LocalDateTime.now().format(stamp)
private fun today(): String = LocalDate.now().toString()

/** Converts plain Kotlin values (String, Number, Boolean, null, List, Map, JsonElement) to JSON. */
private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> error("not JSON: $v")
}

private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to j(it.second) })

private fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
private fun JsonObject.str(key: String): String = prim(key)?.content ?: ""
private fun JsonObject.int(key: String): Int? = prim(key)?.intOrNull
private fun JsonObject.bool(key: String): Boolean? = prim(key)?.booleanOrNull
private fun JsonObject.ints(key: String): List<Int> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull } ?: emptyList()

class FamilyServer(seedJson: String? = null) {
    private val lock = Any()
    private val db: Db = if (seedJson.isNullOrBlank()) Db() else seedFormat.decodeFromString(Db.serializer(), seedJson)
    private val tokens = mutableMapOf<String, Int>()
    private val sockets = mutableMapOf<Int, MutableSet<WebSocket>>()
    private var nextMessageId = 1L
    private val server = MockWebServer()

    init {
        for (c in db.conversations) for (m in c.messages) m.id = nextMessageId++
        for (s in db.santas) if (s.pairs.isNotEmpty()) s.status = "drawn"
        if (db.conversations.none { it.kind == "all" }) {
            db.conversations.add(0, ConversationRec(id = nextId(db.conversations.map { it.id }), kind = "all", title = "Todos"))
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    fun start(port: Int = 0): FamilyServer {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun shutdown() {
        synchronized(lock) { sockets.values.flatten() }.forEach { it.close(1001, "servidor encerrado") }
        server.shutdown()
    }

    fun isOnline(login: String): Boolean = synchronized(lock) {
        val user = db.users.find { it.login.equals(login, ignoreCase = true) } ?: return false
        online(user.id)
    }

    fun addEvent(title: String, date: String, time: String = "", location: String = ""): Int = synchronized(lock) {
        val e = EventRec(id = nextId(db.events.map { it.id }), title = title, date = date, time = time, location = location)
        db.events.add(e)
        for (uid in sockets.keys) push(uid, obj("type" to "event_new", "event" to eventJson(e, uid)))
        e.id
    }

    fun assignTask(name: String, date: String, login: String): Int = synchronized(lock) {
        val user = db.users.find { it.login.equals(login, ignoreCase = true) }
            ?: throw IllegalArgumentException("no user with login $login")
        val t = TaskRec(id = nextId(db.tasks.map { it.id }), name = name, date = date, assignees = mutableListOf(user.id))
        db.tasks.add(t)
        push(user.id, obj("type" to "task_assigned", "task" to taskJson(t, user.id)))
        t.id
    }

    // ---- HTTP ----

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            drawDueSantas()
            route(request)
        } catch (e: ApiError) {
            reply(e.code, obj("error" to e.message))
        } catch (e: IllegalArgumentException) {
            reply(400, obj("error" to "requisição inválida"))
        }
    }

    private fun reply(code: Int, body: JsonElement): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun ok(body: Any?): MockResponse = reply(200, j(body))

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw ApiError(404, "não encontrado")
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method ?: ""
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else (Json.parseToJsonElement(text) as? JsonObject ?: JsonObject(emptyMap()))

        /** Matches "api/events/#/ack" style patterns ('#' = an int) and returns the captured ints. */
        fun at(m: String, pattern: String): List<Int>? {
            val parts = pattern.split('/')
            if (m != method || parts.size != seg.size) return null
            val ids = mutableListOf<Int>()
            for ((p, s) in parts.zip(seg)) {
                if (p == "#") ids.add(s.toIntOrNull() ?: return null) else if (p != s) return null
            }
            return ids
        }

        // Public calls.
        at("GET", "api/public/info")?.let { return ok(infoJson()) }
        at("GET", "api/public/families")?.let { return ok(db.families.map { familyJson(it) }) }
        at("POST", "api/auth/login")?.let { return ok(login(body)) }
        at("POST", "api/auth/register")?.let { return ok(register(body)) }

        // Everything below needs a session.
        val me by lazy {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
            token?.let { tokens[it] }?.let { id -> db.users.find { it.id == id && it.status == "active" } }
                ?: throw ApiError(401, "sessão expirada")
        }
        at("GET", "api/live")?.let { return MockResponse().withWebSocketUpgrade(LiveListener(me.id)) }
        at("GET", "api/me")?.let { return ok(userJson(me)) }
        at("PUT", "api/me")?.let { return ok(updateMe(me, body)) }
        at("POST", "api/me/password")?.let { return ok(changePassword(me, body)) }
        at("GET", "api/summary")?.let { return ok(summary(me)) }
        at("GET", "api/families")?.let { return ok(db.families.map { familyJson(it) }) }
        at("POST", "api/families")?.let { return ok(familyJson(familyNamed(body.str("name")))) }
        at("GET", "api/users")?.let { return ok(activeUsers().sortedBy { it.name.lowercase() }.map { dirUserJson(it) }) }
        at("GET", "api/calendar")?.let { return ok(calendar(me, url.queryParameter("from"), url.queryParameter("to"))) }
        at("GET", "api/events/#")?.let { (id) -> return ok(eventDetail(event(id), me.id)) }
        at("POST", "api/events/#/ack")?.let { (id) -> return ok(ack(event(id), me)) }
        at("POST", "api/events/#/rsvp")?.let { (id) -> return ok(rsvp(event(id), me, body.str("attending"))) }
        at("POST", "api/events/#/items/#/claim")?.let { (id, item) -> return ok(claim(event(id), item, me)) }
        at("DELETE", "api/events/#/items/#/claim")?.let { (id, item) -> return ok(release(event(id), item, me)) }
        at("GET", "api/tasks/mine")?.let { return ok(myTasks(me.id).map { taskJson(it, me.id) }) }
        at("POST", "api/tasks/#/done")?.let { (id) -> return ok(taskDone(id, me, body.bool("done") ?: true)) }
        at("POST", "api/tasks/#/return")?.let { (id) -> return ok(taskReturn(id, me)) }
        at("GET", "api/conversations")?.let { return ok(conversations(me)) }
        at("POST", "api/conversations")?.let { return ok(createConversation(me, body)) }
        at("GET", "api/conversations/#")?.let { (id) -> return ok(conversationJson(conversation(id, me), me.id)) }
        at("GET", "api/conversations/#/messages")?.let { (id) ->
            val after = url.queryParameter("after")?.toLongOrNull() ?: 0L
            return ok(conversation(id, me).messages.filter { it.id > after }.map { messageJson(it, id) })
        }
        at("POST", "api/conversations/#/messages")?.let { (id) -> return ok(sendMessage(conversation(id, me), me, body.str("body"))) }
        at("POST", "api/conversations/#/read")?.let { (id) -> return ok(markRead(conversation(id, me), me)) }
        at("GET", "api/santas")?.let { return ok(db.santas.map { santaJson(it, me.id) }) }
        at("POST", "api/santas/#/join")?.let { (id) -> return ok(joinSanta(id, me, true)) }
        at("DELETE", "api/santas/#/join")?.let { (id) -> return ok(joinSanta(id, me, false)) }
        at("GET", "api/santas/#/my-friend")?.let { (id) -> return ok(myFriend(id, me)) }
        throw ApiError(404, "não encontrado")
    }

    // ---- Helpers ----

    private fun nextId(ids: List<Int>): Int = (ids.maxOrNull() ?: 0) + 1

    private fun activeUsers(): List<UserRec> = db.users.filter { it.status == "active" }

    private fun user(id: Int?): UserRec? = db.users.find { it.id == id }

    private fun familyName(familyId: Int?): String = db.families.find { it.id == familyId }?.name ?: ""

    private fun online(userId: Int): Boolean = !sockets[userId].isNullOrEmpty()

    private fun push(userId: Int, message: JsonObject) {
        sockets[userId]?.forEach { it.send(message.toString()) }
    }

    private fun pushAll(message: JsonObject) {
        for (uid in sockets.keys) push(uid, message)
    }

    private fun familyNamed(name: String): FamilyRec {
        val n = name.trim()
        if (n.isEmpty()) throw ApiError(400, "informe o nome da família")
        return db.families.find { it.name.equals(n, ignoreCase = true) }
            ?: FamilyRec(nextId(db.families.map { it.id }), n).also { db.families.add(it) }
    }

    private fun checkFamily(familyId: Int?): Int? {
        if (familyId == null || familyId == 0) return null
        if (db.families.none { it.id == familyId }) throw ApiError(400, "família não encontrada")
        return familyId
    }

    // ---- JSON views ----

    private fun infoJson() = obj(
        "app_name" to db.settings.appName,
        "version" to db.settings.version,
        "self_register" to db.settings.selfRegister,
        "has_users" to db.users.isNotEmpty(),
        "apk_available" to false,
    )

    private fun familyJson(f: FamilyRec): JsonObject {
        val people = activeUsers().filter { it.familyId == f.id }.map { it.name }
        return obj("id" to f.id, "name" to f.name, "members" to people.size, "people" to people)
    }

    private fun userJson(u: UserRec) = obj(
        "id" to u.id,
        "name" to u.name,
        "login" to u.login,
        "phone" to u.phone,
        "family_id" to u.familyId,
        "family_name" to familyName(u.familyId),
        "is_admin" to u.isAdmin,
        "status" to u.status,
        "must_change_password" to u.mustChangePassword,
    )

    private fun dirUserJson(u: UserRec) = obj(
        "id" to u.id,
        "name" to u.name,
        "family_id" to u.familyId,
        "family_name" to familyName(u.familyId),
        "is_admin" to u.isAdmin,
        "online" to online(u.id),
    )

    private fun eventJson(e: EventRec, me: Int) = obj(
        "id" to e.id,
        "title" to e.title,
        "description" to e.description,
        "date" to e.date,
        "time" to e.time,
        "location" to e.location,
        "acknowledged" to (me in e.acks),
        "attending" to (e.rsvps[me] ?: ""),
    )

    private fun eventDetail(e: EventRec, me: Int): JsonObject {
        val participants = db.users.filter { it.id in e.acks || it.id in e.rsvps }.map {
            obj(
                "id" to it.id,
                "name" to it.name,
                "family_name" to familyName(it.familyId),
                "acknowledged" to (it.id in e.acks),
                "attending" to (e.rsvps[it.id] ?: ""),
            )
        }
        val items = e.items.map {
            obj(
                "id" to it.id,
                "name" to it.name,
                "quantity" to it.quantity,
                "assigned_user_id" to it.assignedUserId,
                "assigned_name" to (user(it.assignedUserId)?.name ?: ""),
                "mine" to (it.assignedUserId == me),
            )
        }
        return obj("event" to eventJson(e, me), "participants" to participants, "items" to items)
    }

    private fun taskJson(t: TaskRec, me: Int) = obj(
        "id" to t.id,
        "name" to t.name,
        "icon" to t.icon,
        "description" to t.description,
        "date" to t.date,
        "mine" to (me in t.assignees),
        "my_done" to (me in t.doneBy),
        "assignees" to t.assignees.mapNotNull { user(it) }.map {
            obj("id" to it.id, "name" to it.name, "family_name" to familyName(it.familyId), "done" to (it.id in t.doneBy))
        },
    )

    private fun messageJson(m: MessageRec, conversationId: Int) = obj(
        "id" to m.id,
        "conversation_id" to conversationId,
        "sender_id" to m.senderId,
        "sender_name" to (user(m.senderId)?.name ?: ""),
        "body" to m.body,
        "created_at" to m.createdAt,
    )

    private fun santaJson(s: SantaRec, me: Int) = obj(
        "id" to s.id,
        "title" to s.title,
        "description" to s.description,
        "budget" to s.budget,
        "exchange_date" to s.exchangeDate,
        "draw_date" to s.drawDate,
        "status" to s.status,
        "drawn_at" to s.drawnAt,
        "participants" to s.participants.size,
        "joined" to (me in s.participants),
    )

    // ---- Auth and profile ----

    private fun newSession(u: UserRec): JsonObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.id
        return obj("token" to token, "user" to userJson(u), "pending" to false)
    }

    private fun login(body: JsonObject): JsonObject {
        val u = db.users.find { it.login.equals(body.str("login").trim(), ignoreCase = true) }
        if (u == null || u.password != body.str("password")) throw ApiError(401, "usuário ou senha inválidos")
        if (u.status == "pending") throw ApiError(403, "cadastro aguardando aprovação do administrador")
        return newSession(u)
    }

    private fun register(body: JsonObject): JsonObject {
        val first = db.users.isEmpty()
        if (!first && db.settings.selfRegister == "off") throw ApiError(403, "cadastro desativado")
        val name = body.str("name").trim()
        val login = body.str("login").trim()
        val password = body.str("password")
        if (name.isEmpty()) throw ApiError(400, "informe seu nome")
        if (login.length < 3) throw ApiError(400, "o usuário deve ter pelo menos 3 caracteres")
        if (db.users.any { it.login.equals(login, ignoreCase = true) }) throw ApiError(409, "usuário já existe")
        if (password.length < 6) throw ApiError(400, "a senha deve ter pelo menos 6 caracteres")
        val familyId = if (body.str("new_family").isNotBlank()) familyNamed(body.str("new_family")).id else checkFamily(body.int("family_id"))
        val pending = !first && db.settings.selfRegister != "open"
        val u = UserRec(
            id = nextId(db.users.map { it.id }),
            name = name,
            login = login,
            password = password,
            phone = body.str("phone").trim(),
            familyId = familyId,
            isAdmin = first,
            status = if (pending) "pending" else "active",
        )
        db.users.add(u)
        if (pending) return obj("pending" to true, "message" to "Cadastro recebido! Aguarde o administrador aprovar seu acesso.")
        return newSession(u)
    }

    private fun updateMe(me: UserRec, body: JsonObject): JsonObject {
        if ("name" in body) {
            val name = body.str("name").trim()
            if (name.isEmpty()) throw ApiError(400, "informe seu nome")
            me.name = name
        }
        if ("phone" in body) me.phone = body.str("phone").trim()
        if ("family_id" in body) me.familyId = checkFamily(body.int("family_id"))
        return userJson(me)
    }

    private fun changePassword(me: UserRec, body: JsonObject): JsonObject {
        if (body.str("current") != me.password) throw ApiError(400, "senha atual incorreta")
        val new = body.str("new")
        if (new.length < 6) throw ApiError(400, "a nova senha deve ter pelo menos 6 caracteres")
        me.password = new
        me.mustChangePassword = false
        return userJson(me)
    }

    // ---- Summary and calendar ----

    private fun upcomingEvents(): List<EventRec> = db.events.filter { it.date >= today() }.sortedWith(compareBy({ it.date }, { it.time }))

    private fun myTasks(me: Int): List<TaskRec> =
        db.tasks.filter { me in it.assignees && me !in it.doneBy }.sortedWith(compareBy({ it.date }, { it.id }))

    private fun summary(me: UserRec): JsonObject {
        val upcoming = upcomingEvents()
        return obj(
            "next_events" to upcoming.take(5).map { eventJson(it, me.id) },
            "my_tasks" to myTasks(me.id).filter { it.date >= today() }.map { taskJson(it, me.id) },
            "pending_acks" to upcoming.count { me.id !in it.acks },
            "unread_messages" to unreadTotal(me),
            "open_santas" to db.santas.count { it.status == "open" && me.id !in it.participants },
            "santa_ready" to db.santas.count { it.status == "drawn" && me.id in it.participants },
            "user" to userJson(me),
        )
    }

    private fun calendar(me: UserRec, fromParam: String?, toParam: String?): JsonObject {
        val month = LocalDate.now().withDayOfMonth(1)
        val from = fromParam?.takeIf { it.isNotBlank() } ?: month.toString()
        val to = toParam?.takeIf { it.isNotBlank() } ?: month.plusMonths(1).minusDays(1).toString()
        val events = db.events.filter { it.date in from..to }.sortedWith(compareBy({ it.date }, { it.time }))
        val tasks = db.tasks.filter { it.date in from..to }.sortedWith(compareBy({ it.date }, { it.id }))
        return obj(
            "from" to from,
            "to" to to,
            "events" to events.map { eventJson(it, me.id) },
            "tasks" to tasks.map { taskJson(it, me.id) },
        )
    }

    // ---- Events ----

    private fun event(id: Int): EventRec = db.events.find { it.id == id } ?: throw ApiError(404, "compromisso não encontrado")

    private fun ack(e: EventRec, me: UserRec): JsonObject {
        e.acks.add(me.id)
        return eventDetail(e, me.id)
    }

    private fun rsvp(e: EventRec, me: UserRec, attending: String): JsonObject {
        if (attending != "yes" && attending != "no") throw ApiError(400, "resposta inválida")
        e.rsvps[me.id] = attending
        if (attending == "no") e.items.filter { it.assignedUserId == me.id }.forEach { it.assignedUserId = null }
        return eventDetail(e, me.id)
    }

    private fun item(e: EventRec, id: Int): ItemRec = e.items.find { it.id == id } ?: throw ApiError(404, "item não encontrado")

    private fun claim(e: EventRec, itemId: Int, me: UserRec): JsonObject {
        val item = item(e, itemId)
        if (e.rsvps[me.id] != "yes") throw ApiError(400, "confirme sua presença para escolher um item")
        if (item.assignedUserId != null && item.assignedUserId != me.id) throw ApiError(409, "este item já foi escolhido por outra pessoa")
        item.assignedUserId = me.id
        return eventDetail(e, me.id)
    }

    private fun release(e: EventRec, itemId: Int, me: UserRec): JsonObject {
        val item = item(e, itemId)
        if (item.assignedUserId != me.id) throw ApiError(403, "este item não está com você")
        item.assignedUserId = null
        return eventDetail(e, me.id)
    }

    // ---- Tasks ----

    private fun myTask(id: Int, me: UserRec): TaskRec {
        val t = db.tasks.find { it.id == id } ?: throw ApiError(404, "tarefa não encontrada")
        if (me.id !in t.assignees) throw ApiError(403, "esta tarefa não é sua")
        return t
    }

    private fun taskDone(id: Int, me: UserRec, done: Boolean): JsonObject {
        val t = myTask(id, me)
        if (done) t.doneBy.add(me.id) else t.doneBy.remove(me.id)
        return obj("done" to done)
    }

    private fun taskReturn(id: Int, me: UserRec): JsonObject {
        val t = myTask(id, me)
        t.assignees.remove(me.id)
        t.doneBy.remove(me.id)
        return obj("returned" to true)
    }

    // ---- Conversations ----

    private fun members(c: ConversationRec): List<UserRec> =
        if (c.kind == "all") activeUsers() else c.members.mapNotNull { user(it) }

    private fun isMember(c: ConversationRec, me: UserRec): Boolean =
        if (c.kind == "all") me.status == "active" else me.id in c.members

    private fun conversation(id: Int, me: UserRec): ConversationRec {
        val c = db.conversations.find { it.id == id } ?: throw ApiError(404, "conversa não encontrada")
        if (!isMember(c, me)) throw ApiError(403, "você não participa desta conversa")
        return c
    }

    private fun unread(c: ConversationRec, me: UserRec): Int {
        val read = c.lastRead[me.id] ?: 0L
        return c.messages.count { it.id > read && it.senderId != me.id }
    }

    private fun unreadTotal(me: UserRec): Int = db.conversations.filter { isMember(it, me) }.sumOf { unread(it, me) }

    private fun conversationJson(c: ConversationRec, me: Int): JsonObject {
        val people = members(c)
        val title = when (c.kind) {
            "all" -> "Todos"
            "direct" -> people.firstOrNull { it.id != me }?.name ?: c.title
            else -> c.title
        }
        val meRec = user(me)!!
        return obj(
            "id" to c.id,
            "kind" to c.kind,
            "title" to title,
            "members" to people.map { obj("id" to it.id, "name" to it.name) },
            "last_message" to c.messages.lastOrNull()?.let { messageJson(it, c.id) },
            "unread" to unread(c, meRec),
        )
    }

    private fun conversations(me: UserRec): List<JsonObject> {
        val mine = db.conversations.filter { isMember(it, me) }
        val ordered = mine.filter { it.kind == "all" } +
            mine.filter { it.kind != "all" }.sortedWith(
                compareByDescending<ConversationRec> { it.messages.lastOrNull()?.createdAt ?: "" }.thenByDescending { it.messages.lastOrNull()?.id ?: 0L },
            )
        return ordered.map { conversationJson(it, me.id) }
    }

    private fun createConversation(me: UserRec, body: JsonObject): JsonObject {
        val others = body.ints("user_ids").distinct().filter { it != me.id }
        if (others.isEmpty()) throw ApiError(400, "escolha pelo menos uma pessoa")
        if (others.any { id -> activeUsers().none { it.id == id } }) throw ApiError(400, "usuário não encontrado")
        val c = if (others.size == 1) {
            val pair = setOf(me.id, others[0])
            db.conversations.find { it.kind == "direct" && it.members.toSet() == pair }
                ?: ConversationRec(nextId(db.conversations.map { it.id }), "direct", "", pair.toMutableList()).also { db.conversations.add(it) }
        } else {
            val title = body.str("title").trim()
            if (title.isEmpty()) throw ApiError(400, "informe o nome do grupo")
            ConversationRec(nextId(db.conversations.map { it.id }), "group", title, (listOf(me.id) + others).toMutableList())
                .also { db.conversations.add(it) }
        }
        return conversationJson(c, me.id)
    }

    private fun sendMessage(c: ConversationRec, me: UserRec, text: String): JsonObject {
        if (text.isBlank()) throw ApiError(400, "a mensagem está vazia")
        val m = MessageRec(nextMessageId++, me.id, text.trim(), now())
        c.messages.add(m)
        c.lastRead[me.id] = m.id
        val json = messageJson(m, c.id)
        for (u in members(c)) push(u.id, obj("type" to "message", "message" to json))
        return json
    }

    private fun markRead(c: ConversationRec, me: UserRec): JsonObject {
        c.messages.lastOrNull()?.let { c.lastRead[me.id] = it.id }
        return obj("unread_total" to unreadTotal(me))
    }

    // ---- Secret santa ----

    private fun santa(id: Int): SantaRec = db.santas.find { it.id == id } ?: throw ApiError(404, "amigo secreto não encontrado")

    private fun joinSanta(id: Int, me: UserRec, join: Boolean): List<JsonObject> {
        val s = santa(id)
        if (s.status != "open") throw ApiError(400, "inscrições encerradas")
        if (join && me.id !in s.participants) s.participants.add(me.id)
        if (!join) s.participants.remove(me.id)
        return db.santas.map { santaJson(it, me.id) }
    }

    private fun myFriend(id: Int, me: UserRec): JsonObject {
        val s = santa(id)
        if (s.status != "drawn") throw ApiError(400, "o sorteio ainda não foi realizado")
        val friend = s.pairs[me.id]?.let { user(it) }
        if (me.id !in s.participants || friend == null) throw ApiError(403, "você não participa deste sorteio")
        return obj("name" to friend.name, "family_name" to familyName(friend.familyId))
    }

    private fun drawDueSantas() {
        for (s in db.santas) {
            if (s.status != "open" || s.drawDate.isBlank() || s.drawDate > today()) continue
            val pairs = draw(s.participants) ?: continue
            s.pairs = pairs.toMutableMap()
            s.status = "drawn"
            s.drawnAt = now()
            pushAll(obj("type" to "santa_drawn", "santa_id" to s.id))
        }
    }

    /** Random giver -> receiver assignment where nobody gets themselves or their own family; null if impossible. */
    private fun draw(participants: List<Int>): Map<Int, Int>? {
        if (participants.size < 2) return null
        val givers = participants.shuffled()
        val family = participants.associateWith { user(it)?.familyId }
        val result = mutableMapOf<Int, Int>()
        val taken = mutableSetOf<Int>()
        var steps = 0
        fun allowed(g: Int, r: Int) = g != r && (family[g] == null || family[g] != family[r])
        fun search(i: Int): Boolean {
            if (i == givers.size) return true
            if (++steps > 200_000) return false
            val g = givers[i]
            for (r in participants.shuffled()) {
                if (r in taken || !allowed(g, r)) continue
                result[g] = r
                taken.add(r)
                if (search(i + 1)) return true
                taken.remove(r)
                result.remove(g)
            }
            return false
        }
        return if (search(0)) result else null
    }

    // ---- Live connection ----

    private inner class LiveListener(private val userId: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val wasOnline = online(userId)
                sockets.getOrPut(userId) { mutableSetOf() }.add(webSocket)
                if (!wasOnline) pushAll(obj("type" to "presence", "user_id" to userId, "online" to true))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(lock) {
                val set = sockets[userId] ?: return
                if (!set.remove(webSocket)) return
                if (set.isEmpty()) {
                    sockets.remove(userId)
                    pushAll(obj("type" to "presence", "user_id" to userId, "online" to false))
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    var port = 8080
    var seed: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: error("--port needs a number")
            "--seed" -> seed = File(args.getOrNull(++i) ?: error("--seed needs a path")).readText()
            else -> error("unknown argument: ${args[i]}")
        }
        i++
    }
    val server = FamilyServer(seed).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Family server stand-in on ${server.url}")
    CountDownLatch(1).await()
}

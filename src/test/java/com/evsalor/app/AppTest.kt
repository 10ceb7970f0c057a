/*
 * Base for app tests under Robolectric. Each test gets a fresh FamilyServer built from seed()
 * before anything launches. MainActivity runs through an ActivityScenario, and the helpers drive
 * the screen by matching a node's text or content description. Waiting helpers poll while running
 * the main looper in small steps, so posted work such as live events and snackbar timeouts moves
 * on. Teardown closes the activity, stops Realtime, then shuts the server; launch must come before
 * any helper that uses the scenario.
 */
package com.evsalor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evsalor.app.data.Realtime
import com.evsalor.app.data.Session
import com.evsalor.stub.FamilyServer
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity against the family server's stand-in, seeded with [seed]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // As on a phone, the screens' coroutines resume on the main thread: the rule's own dispatcher
    // resumes them on network threads, where a state write can race a composition and be lost.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    lateinit var server: FamilyServer
    /**
     * Null until launch; the helpers that use !! throw if called first.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Subclasses override this to start from other data, as AppStart does with a file.
     */
    open fun seed(): String? = familySeed()

    @Before fun startServer() {
        server = FamilyServer(seed()).start()
        // Session is a process-wide object, so its unread count is reset before each test.
        Session.unread = 0
    }

    @After fun stopAll() {
        scenario?.close()
        // Realtime's socket is a global field and start() returns early while it is set, so it
        // must be closed before the next test or relaunch.
        Realtime.stop()
        server.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Sends the app to the background and brings it back. */
    fun pauseAndResume() {
        // Going from RESUMED down to STARTED fires ON_PAUSE, and the way back fires ON_RESUME,
        // which is what OnResume reacts to.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    fun onActivity(block: (MainActivity) -> Unit) {
        scenario!!.onActivity(block)
    }

    /** Closes the app and opens it again, as after a restart. */
    fun restart() {
        scenario?.close()
        // Stopping first lets the new activity open a fresh socket instead of start() finding the
        // old one.
        Realtime.stop()
        launch()
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) {
        try {
            // Every poll runs 10 ms of main-looper work and searches the unmerged tree, so text
            // inside a merged button also counts.
            rule.waitUntil(timeout) { tick(); rule.onAllNodes(shows(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            // An empty substring matches every node with text, so the failure lists everything on
            // screen.
            val shown = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
            throw AssertionError("\"$text\" not shown; the screen shows: $shown", e)
        }
    }

    /** Waits for [condition], letting the main thread run what was posted to it meanwhile. */
    fun until(condition: () -> Boolean): Unit = rule.waitUntil(10_000) {
        // Advances the looper before each check, so results posted to the main thread become
        // visible.
        tick()
        condition()
    }

    /** Runs what is due on the main thread, its clock (snackbar timeouts) moving on with the wait. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    fun waitGone(text: String, substring: Boolean = false) {
        // Waits for no matching node to remain, with the same 10-second limit as until.
        until { rule.onAllNodes(shows(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** A node with this text or this content description. */
    fun shows(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text, substring)

    /**
     * Searches the merged tree; an assertion or action on it fails if several nodes match.
     */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction = rule.onNode(shows(text, substring))

    /**
     * Goes through the activity's back dispatcher, as the system back key does.
     */
    fun back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Prefers the merged tree, so the tap reaches the clickable parent that holds the text, and
     * falls back to the unmerged tree; scroll errors are ignored for nodes outside any scroll
     * container.
     */
    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // The node that takes the click when one holds the text, else the text itself.
        val merged = rule.onAllNodes(shows(text, substring))
        (if (merged.fetchSemanticsNodes().isNotEmpty()) merged[0] else rule.onAllNodes(shows(text, substring), true)[0])
            .also { runCatching { it.performScrollTo() } }.performClick()
    }

    fun type(field: String, text: String) {
        waitFor(field)
        // The field is found by its label plus a set-text action; performTextInput adds to the
        // existing text, which is why retype clears first.
        rule.onNode(hasSetTextAction() and hasText(field)).also { runCatching { it.performScrollTo() } }.performTextInput(text)
    }

    /** Opens the app and connects it to the stand-in: the login screen follows. */
    fun connect() {
        launch()
        // The scheme is stripped, as a user would type the address, so the app's own address
        // normalising runs.
        type("Endereço do servidor", server.url.removePrefix("http://"))
        click("Conectar")
        // "Mudar servidor" appears only on the login screen, which marks the connection as done.
        waitFor("Mudar servidor")
    }

    /** Connects and logs in; waits for the home screen's shortcuts. */
    fun login(user: String, password: String = "${user}123", home: Boolean = true) {
        connect()
        type("Usuário", user)
        type("Senha", password)
        click("Entrar")
        // Pass home = false for accounts that land elsewhere, such as one that must change its
        // password first.
        if (home) waitFor("Acesso rápido")
    }

    /** Taps the button [text] of the dialog on screen. */
    fun dialogButton(text: String) {
        waitFor(text)
        // The dialog ancestor keeps a same-named button behind the dialog from taking the click.
        rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * Types [text] in the dialog's text field and taps [button], through the dialog's semantics and
     * a bounded run of frames: under Robolectric a text field in a dialog keeps the
     * compose test rule from ever seeing the app idle.
     */
    fun typeInDialogAndTap(text: String, button: String) {
        // Lets the dialog come up before its window is read.
        settle()
        // The newest dialog's decor view is searched depth-first for the first view that is a
        // RootForTest, which is the Compose content.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        fun composeRoot(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        fun all() = nodes(composeRoot(root)!!.semanticsOwner.unmergedRootSemanticsNode)
        // Calls the first text field's set-text action directly, replacing its contents.
        all().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
        // The label's own node is often not clickable, so the search climbs to the nearest
        // ancestor that has an OnClick action.
        all().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == button }
            .let { generateSequence(it) { node -> node.parent }.first { node -> SemanticsActions.OnClick in node.config } }
            .config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /**
     * Four frames, each followed by 50 ms of looper work: a bounded settle used where waitForIdle
     * would never return.
     */
    private fun settle() = repeat(4) {
        rule.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Clears the text field labelled [field] and types [text] in it. */
    fun retype(field: String, text: String) {
        // Clears by label first, so the text typed next replaces the old value instead of adding
        // to it.
        rule.onNode(hasSetTextAction() and hasText(field)).performTextClearance()
        type(field, text)
    }

    /** Calls the stand-in as [login] (password "<login>123"), as another member's phone would. */
    fun api(login: String, method: String, path: String, body: String? = null): String {
        fun call(method: String, path: String, body: String?, token: String?): String {
            val request = Request.Builder().url(server.url + path)
                .method(method, (body ?: "{}".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
            // A fresh client runs the call synchronously on the test thread; use closes the
            // response once its body is read.
            return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        }
        // Every call logs in anew, so each costs two requests and never shares the app's session.
        val auth = call("POST", "/api/auth/login", """{"login": "$login", "password": "${login}123"}""", null)
        // The !! fails the test when the login reply has no token.
        val token = Json.parseToJsonElement(auth).jsonObject["token"]!!.jsonPrimitive.content
        return call(method, path, body, token)
    }

    /** Taps a tab of the bottom bar. */
    fun tab(label: String) {
        waitFor(label)
        // isSelectable matches the bottom-bar item, not a title with the same text.
        rule.onNode(hasText(label) and isSelectable()).performClick()
    }

    companion object {
        /**
         * Computed once when the class loads; the seed's dates are offsets from it, so tests pass
         * on any day.
         */
        val today: LocalDate = LocalDate.now()

        /**
         * Two families (Silva: ana, bruno; Oliveira: carla, davi) and fabio with none; davi must
         * change his password, eva is pending. One event today with items, one in ten days; tasks; a santa already due
         * for its draw and an open one; the "all" channel, a group, and a direct conversation with
         * an unread message for ana.
         */
        fun familySeed(selfRegister: String = "approval") = """
        {"settings": {"self_register": "$selfRegister"},
         "families": [{"id": 1, "name": "Silva"}, {"id": 2, "name": "Oliveira"}],
         "users": [
          {"id": 1, "name": "Ana Silva", "login": "ana", "password": "ana123", "phone": "1111", "family_id": 1, "is_admin": true},
          {"id": 2, "name": "Bruno Silva", "login": "bruno", "password": "bruno123", "family_id": 1},
          {"id": 3, "name": "Carla Oliveira", "login": "carla", "password": "carla123", "family_id": 2},
          {"id": 4, "name": "Davi Oliveira", "login": "davi", "password": "davi123", "family_id": 2, "must_change_password": true},
          {"id": 5, "name": "Eva Souza", "login": "eva", "password": "eva123", "status": "pending"},
          {"id": 6, "name": "Fábio Lima", "login": "fabio", "password": "fabio123"}],
         "events": [
          {"id": 1, "title": "Ceia de Natal", "date": "$today", "time": "20:00", "location": "Casa da vó",
           "items": [{"id": 1, "name": "Farofa", "quantity": "1 travessa", "assigned_user_id": 3},
                     {"id": 2, "name": "Refrigerante", "quantity": "4 garrafas"}]},
          {"id": 2, "title": "Réveillon", "date": "${today.plusDays(10)}", "time": "22:00", "location": "Praia"}],
         "tasks": [
          {"id": 1, "name": "Lavar a louça", "icon": "🍽", "date": "$today", "assignees": [1, 2]},
          {"id": 2, "name": "Comprar pão", "icon": "🥖", "date": "$today", "assignees": [3]}],
         "santas": [
          {"id": 1, "title": "Natal da família", "budget": "R$ 50", "exchange_date": "${today.plusDays(9)}",
           "draw_date": "${today.minusDays(1)}", "participants": [1, 2, 3, 4]},
          {"id": 2, "title": "Páscoa", "budget": "R$ 30", "exchange_date": "${today.plusDays(90)}",
           "draw_date": "${today.plusDays(60)}", "participants": [3]}],
         "conversations": [
          {"id": 1, "kind": "all", "messages": [{"sender_id": 1, "body": "Bem-vindos!", "created_at": "${today.minusDays(5)}T09:00:00"}]},
          {"id": 2, "kind": "direct", "members": [1, 3],
           "messages": [{"sender_id": 3, "body": "Ana, você leva a sobremesa?", "created_at": "${today}T10:00:00"}]},
          {"id": 3, "kind": "group", "title": "Organização da ceia", "members": [1, 2, 3], "last_read": {"1": 3},
           "messages": [{"sender_id": 2, "body": "Eu levo o gelo", "created_at": "${today.minusDays(1)}T18:00:00"}]}]}
        """
    }
}

/*
 * Drives the chat screens against the local family server: the conversation list, a direct
 * conversation, and new direct and group chats. Messages from other people are sent through api
 * calls as that user, so the app learns of them only by a live push or a later fetch.
 * Session.unread is polled with until because the count changes asynchronously.
 */
package com.evsalor.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.evsalor.app.data.Session
import com.evsalor.stub.FamilyServer
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * The send button has no label to match, so it is found as the clickable node beside the text
     * field.
     */
    private fun sendButton() = rule.onNode(hasClickAction() and hasAnySibling(hasSetTextAction()))

    @Test fun listShowsChannelsPreviewsTimesAndUnread() {
        login("ana")
        waitFor("Conversas")
        until { Session.unread == 1 }
        tab("Conversas")
        waitFor("Todos da família")
        waitFor("Você: Bem-vindos!")
        // Older previews show the date as day/month with two digits each, so day 3 of month 9
        // becomes "03/09".
        waitFor("%02d/%02d".format(today.minusDays(5).dayOfMonth, today.minusDays(5).monthValue))
        waitFor("Organização da ceia")
        waitFor("Bruno: Eu levo o gelo")
        waitFor("ontem")
        waitFor("Carla Oliveira")
        waitFor("Ana, você leva a sobremesa?")
        waitFor("10:00")
        click("Novo")
        waitFor("Nova conversa")
    }

    @Test fun conversationLoadsSendsReceivesLiveAndMarksRead() {
        login("ana")
        tab("Conversas")
        click("Carla Oliveira")
        waitGone("Todos da família")
        waitFor("Hoje")
        waitFor("Conversa privada")
        until { Session.unread == 0 }
        sendButton().assertIsNotEnabled()
        type("Mensagem…", "Levo sim!")
        sendButton().performClick()
        waitFor("Levo sim!")
        api("carla", "POST", "/api/conversations/2/messages", """{"body": "Obrigada!"}""")
        waitFor("Obrigada!")
        rule.waitForIdle()
        // The send reply and its live event both arrived: the message shows once.
        assertEquals(1, rule.onAllNodes(hasText("Levo sim!")).fetchSemanticsNodes().size)
        assertEquals(0, Session.unread)
        click("Voltar")
        waitFor("Todos da família")
        waitFor("Obrigada!")
    }

    @Test fun historyLoadsBeforeALiveMessageThatCameFirst() {
        // The conversation's first fetch fails; Carla's live message arrives before the history.
        val mock = FamilyServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val real = mock.dispatcher
        val fail = AtomicBoolean(true)
        mock.dispatcher = object : Dispatcher() {
            // getAndSet(false) fails only the first request to this path, with a 503. Every later
            // request goes to FamilyServer's own dispatcher, including Carla's POST to the same
            // path.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/conversations/2/messages" && fail.getAndSet(false)) MockResponse().setResponseCode(503)
                else real.dispatch(request)
        }
        login("ana")
        tab("Conversas")
        click("Carla Oliveira")
        waitGone("Todos da família")
        // Carla writes only after the failed fetch has been served, so her message arrives while
        // the history is still missing.
        until { !fail.get() }
        api("carla", "POST", "/api/conversations/2/messages", """{"body": "Chegou?"}""")
        waitFor("Chegou?")
        pauseAndResume()
        waitFor("Ana, você leva a sobremesa?")
        val top = { text: String -> node(text).fetchSemanticsNode().boundsInRoot.top }
        // This compares top edges in root coordinates. The older history message must sit above
        // Carla's message, even though it reached the app last.
        assertTrue(top("Ana, você leva a sobremesa?") < top("Chegou?"))
    }

    @Test fun newDirectReusesTheConversationAndNewGroupNeedsAName() {
        login("ana")
        tab("Conversas")
        click("Novo")
        waitFor("Bruno Silva")
        node("Ana Silva").assertDoesNotExist()
        type("Buscar pessoa", "carla")
        waitGone("Bruno Silva")
        click("Carla Oliveira")
        // Carla's earlier message appears, so the existing direct conversation is reused instead
        // of a new empty one being made.
        click("Conversar")
        waitFor("Ana, você leva a sobremesa?")
        click("Voltar")
        waitFor("Todos da família")
        click("Novo")
        click("Bruno Silva")
        click("Davi Oliveira")
        // Picking two people makes a group, and the create button stays disabled until the group
        // has a name.
        node("Criar grupo com 2 pessoas").assertIsNotEnabled()
        type("Nome do grupo", "Churrasco")
        click("Criar grupo com 2 pessoas")
        waitFor("Comece a conversa")
        waitFor("Ana, Bruno, Davi")
        click("Voltar")
        waitFor("Churrasco")
    }
}

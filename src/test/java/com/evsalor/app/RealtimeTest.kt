/*
 * Checks how the app reacts to live pushes: unread counts, screens refreshing on new events, tasks
 * and draws, and the connection closing on logout. Tests wait for server.isOnline before changing
 * server data, since FamilyServer pushes only to sockets that are already open.
 */
package com.evsalor.app

import androidx.compose.ui.test.hasText
import com.evsalor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RealtimeTest : AppTest() {
    // The Easter santa is due today but has one participant: it is drawn once a second one joins.
    override fun seed() = familySeed().replace("\"draw_date\": \"${today.plusDays(60)}\"", "\"draw_date\": \"$today\"")

    private fun say(text: String) = api("carla", "POST", "/api/conversations/2/messages", """{"body": "$text"}""")

    @Test fun messagesCountAsUnreadUnlessTheirConversationIsOpen() {
        login("ana")
        until { Session.unread == 1 && server.isOnline("ana") }
        say("Chegou?")
        until { Session.unread == 2 }
        // The badge now shows the count.
        waitFor("2")
        tab("Conversas")
        click("Carla Oliveira")
        // Once the list has left, its own reload on a live message can't race the conversation's read.
        waitGone("Todos da família")
        until { Session.unread == 0 }
        say("Estou aqui")
        waitFor("Estou aqui")
        rule.waitForIdle()
        assertEquals(0, Session.unread)
    }

    @Test fun newEventsTasksAndDrawsRefreshTheirScreens() {
        login("ana")
        until { server.isOnline("ana") }
        server.addEvent("Festa na piscina", today.plusDays(2).toString(), "15:00", "Clube")
        waitFor("Festa na piscina")
        tab("Agenda")
        waitGone("Acesso rápido")
        waitFor("Ceia de Natal")
        server.assignTask("Lavar o carro", today.toString(), "ana")
        waitFor("Lavar o carro")
        tab("Amigo")
        click("Quero participar")
        waitFor("Você está participando!")
        // FamilyServer draws due santas before handling every request. This call by Carla
        // therefore draws the Easter santa, which Ana's joining brought to two participants.
        api("carla", "GET", "/api/santas")
        // Both santas are drawn now, so each shows a reveal button.
        until { rule.onAllNodes(hasText("Revelar meu amigo")).fetchSemanticsNodes().size == 2 }
    }

    @Test fun logoutClosesTheConnection() {
        login("ana")
        until { server.isOnline("ana") }
        tab("Perfil")
        click("Sair")
        dialogButton("Sair")
        waitFor("Entrar")
        until { !server.isOnline("ana") }
        assertFalse(server.isOnline("ana"))
    }
}

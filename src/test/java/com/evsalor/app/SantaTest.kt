/*
 * Checks the secret santa list for a drawn santa and an open one, and joining and leaving the open
 * one. Also checks revealing the drawn friend and what a user who never joined is told.
 */
package com.evsalor.app

import org.junit.Assert.assertTrue
import org.junit.Test

class SantaTest : AppTest() {
    @Test fun listShowsBothStates() {
        login("ana")
        tab("Amigo")
        waitFor("Natal da família")
        waitFor("4 participantes")
        waitFor("Sorteado")
        waitFor("Valor sugerido: R$ 50")
        waitFor("Páscoa")
        waitFor("1 participante")
        waitFor("Inscrições abertas")
        waitFor("Sorteio automático:", substring = true)
    }

    @Test fun joinAndLeave() {
        login("ana")
        tab("Amigo")
        click("Quero participar")
        waitFor("Inscrição feita! Aguarde o sorteio 🎁")
        waitFor("Você está participando!")
        waitFor("2 participantes")
        // The confirmation message disappears on its own.
        waitGone("Inscrição feita! Aguarde o sorteio 🎁")
        click("Cancelar participação")
        waitFor("Você saiu deste amigo secreto")
        waitFor("Quero participar")
        waitFor("1 participante")
    }

    @Test fun revealShowsFriendOfAnotherFamilyAndHides() {
        login("ana")
        tab("Amigo")
        click("Revelar meu amigo")
        waitFor("Você tirou")
        waitFor("Oliveira")
        // The draw is random, so a member of either family passes.
        assertTrue(listOf("Carla Oliveira", "Davi Oliveira").any { rule.onAllNodes(shows(it)).fetchSemanticsNodes().isNotEmpty() })
        click("Ocultar")
        waitFor("Revelar meu amigo")
    }

    @Test fun whoDidNotJoinIsToldSoAndHomeOffersTheOpenOne() {
        login("fabio")
        waitFor("Amigo secreto com inscrições abertas")
        node("Seu amigo secreto foi sorteado!").assertDoesNotExist()
        click("Amigo secreto com inscrições abertas")
        // Fabio never joined the drawn santa, so he is told the draw happened without him.
        waitFor("O sorteio já foi realizado e você não estava inscrito.")
    }
}

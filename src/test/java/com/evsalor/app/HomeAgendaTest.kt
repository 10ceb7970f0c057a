/*
 * Checks the home summary and its links, the bottom bar, the agenda month view, event detail and
 * the personal task list. Each test signs in as a seeded user and finds its way by visible
 * Portuguese text, so renaming a label in the app means changing it here too. Extra data from
 * addEvent and assignTask is added before login, so the first screens already show it.
 */
package com.evsalor.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeAgendaTest : AppTest() {
    @Test fun homeShowsSummaryAndItsLinksOpenTheirScreens() {
        login("ana")
        waitFor("Ana!", substring = true)
        waitFor("Família Silva")
        waitFor("Seu amigo secreto foi sorteado!")
        node("Amigo secreto com inscrições abertas").assertDoesNotExist()
        waitFor("Lavar a louça")
        click("Painel do administrador")
        // Robolectric records started activities instead of running them. The admin link must ask
        // to view the server's /admin/ page.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${server.url}/admin/", intent.dataString)
        click("2 compromissos aguardando você")
        waitFor("sua tarefa")
        back()
        click("Seu amigo secreto foi sorteado!")
        waitFor("Revelar meu amigo")
        back()
        click("Réveillon")
        waitFor("Sua resposta")
        back()
        val screens = listOf("Agenda" to "sua tarefa", "Minha escala" to "Minhas tarefas", "Conversas" to "Canais".uppercase(),
            "Amigo secreto" to "Amigo secreto 🎁", "Famílias" to "Famílias cadastradas", "Perfil" to "Meu perfil")
        for ((shortcut, shown) in screens) {
            waitFor("Acesso rápido")
            // Bottom bar tabs with the same labels are selectable, so isSelectable().not() picks
            // the home shortcut instead.
            rule.onNode(hasText(shortcut) and hasClickAction() and isSelectable().not()).performClick()
            waitFor(shown)
            back()
        }
    }

    @Test fun bottomBarSwitchesTabsAndHidesOffThem() {
        login("ana")
        for ((label, shown) in listOf("Agenda" to "sua tarefa", "Conversas" to "CANAIS", "Amigo" to "Amigo secreto 🎁",
            "Perfil" to "Meu perfil", "Início" to "Acesso rápido")) {
            tab(label)
            waitFor(shown)
        }
        click("Ceia de Natal")
        waitFor("Sua resposta")
        // Event detail hides the bottom bar.
        node("Início").assertDoesNotExist()
    }

    @Test fun agendaPagesMonthsAndListsTheDay() {
        // Picks a day of this month other than today: day 15, or day 16 when today is the 15th.
        // Tapping it therefore changes the listed day.
        val other = today.withDayOfMonth(if (today.dayOfMonth == 15) 16 else 15)
        server.addEvent("Bazar", other.toString(), "10:00", "Igreja")
        login("ana")
        tab("Agenda")
        waitFor("Ceia de Natal")
        waitFor("Lavar a louça")
        waitFor("Comprar pão")
        click(other.dayOfMonth.toString())
        waitFor("Bazar")
        node("Ceia de Natal").assertDoesNotExist()
        val next = YearMonth.from(today).plusMonths(1)
        click("Próximo mês")
        // The month name is in Brazilian Portuguese with a capital first letter, as in "Janeiro
        // de" followed by the year.
        waitFor("${next.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR")).replaceFirstChar { it.uppercase() }} de ${next.year}")
        click("Hoje")
        waitFor("Ceia de Natal")
        node("Hoje").assertDoesNotExist()
        // Day 20, or day 21 when today is the 20th, must have nothing scheduled.
        click(if (today.dayOfMonth == 20) "21" else "20")
        waitFor("Dia livre ✨")
    }

    @Test fun eventDetailAcknowledgesAnswersAndClaims() {
        login("ana")
        click("Ceia de Natal")
        waitFor("Casa da vó")
        waitFor("Carla Oliveira leva", substring = true)
        click("Estou ciente")
        waitFor("Você está ciente deste compromisso")
        waitFor("Confirme presença para escolher um item")
        click("Vou")
        waitFor("Presença confirmada! 🎉")
        click("Levo eu")
        waitFor("Anotado: você leva Refrigerante")
        waitFor("4 garrafas · você leva")
        click("Remover")
        waitFor("Item liberado")
        waitFor("4 garrafas · livre")
        // Bruno takes the drink meanwhile: the server refuses ana's claim with its own text.
        api("bruno", "POST", "/api/events/1/rsvp", """{"attending": "yes"}""")
        api("bruno", "POST", "/api/events/1/items/2/claim")
        click("Levo eu")
        waitFor("Este item já foi escolhido por outra pessoa")
        back()
        // Acknowledging Ceia de Natal leaves one of the two pending events.
        waitFor("1 compromisso aguardando você")
    }

    @Test fun myTasksDoneAndReturned() {
        server.assignTask("Varrer o quintal", today.plusDays(1).toString(), "ana")
        login("ana")
        click("Ver tudo")
        waitFor("Minhas tarefas")
        waitFor("Varrer o quintal")
        // The first Concluir is expected to belong to the earliest task, Lavar a louça, which
        // comes ahead of tomorrow's Varrer o quintal.
        rule.onAllNodes(hasText("Concluir") and hasClickAction())[0].performClick()
        waitGone("Lavar a louça")
        click("Devolver")
        waitFor("Sem tarefas por aqui ✨")
        click("Voltar")
        waitFor("Você não está escalado nos próximos dias")
    }
}

/*
 * Checks the profile screen's rows and the admin link. Also checks that edits to one's own data,
 * including a newly created family, survive an app restart.
 */
package com.evsalor.app

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ApplicationProvider
import com.evsalor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    @Test fun profileShowsMeAndOpensItsRows() {
        login("ana")
        tab("Perfil")
        waitFor("@ana")
        waitFor("Administrador")
        waitFor(server.url)
        click("Abre no navegador: agenda, escala, itens, amigo secreto")
        // The admin row must start a browser view of the server's /admin/ page.
        assertEquals("${server.url}/admin/", shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString)
        click("Minha família")
        waitFor("Famílias cadastradas")
        waitFor("Oliveira")
        waitFor("Minha")
        back()
        click("Meus dados")
        waitFor("Mantenha suas informações atualizadas")
        // A name made only of a space counts as empty, so Salvar stays disabled.
        retype("Nome", " ")
        node("Salvar").assertIsNotEnabled()
    }

    @Test fun editMyDataWithNewFamilyKeepsAfterRestart() {
        login("bruno")
        tab("Perfil")
        click("Meus dados")
        retype("Nome", "Bruno Souza")
        retype("Telefone", "2222")
        click("Escolher")
        click("Criar nova família")
        // Creates a family named Souza from the dialog and selects it.
        typeInDialogAndTap("Souza", "Criar e usar")
        click("Salvar")
        waitFor("Dados salvos")
        waitFor("Bruno Souza")
        waitFor("Souza")
        restart()
        waitFor("Família Souza")
        // After the restart, Session.user must still hold the saved phone.
        assertEquals("2222", Session.user?.phone)
        tab("Perfil")
        click("Minha família")
        waitFor("Souza")
        waitFor("Minha")
    }
}

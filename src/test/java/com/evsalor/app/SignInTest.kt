/*
 * Covers connecting to a server, signing in, registering, signing out, changing passwords, and
 * sessions that outlive a restart. FirstUserTest checks registration on a server with no users.
 * Session is read directly to check what the app stored: the server after connecting, the token
 * after login, and their removal on failure or logout.
 */
package com.evsalor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evsalor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun connectShowsLoginAndUnreachableServerShowsError() {
        launch()
        // Nothing is expected to listen on port 1 of loopback, so connecting fails.
        type("Endereço do servidor", "127.0.0.1:1")
        click("Conectar")
        waitFor("Não foi possível falar com o servidor", substring = true)
        node("Vamos conectar ao servidor da família").assertExists()
        assertNull(Session.server)
        // The address is typed without its scheme, yet Session.server must then hold the full http
        // URL.
        retype("Endereço do servidor", server.url.removePrefix("http://"))
        click("Conectar")
        waitFor("Entrar")
        assertEquals(server.url, Session.server)
    }

    @Test fun wrongPasswordShowsServerErrorThenLoginOpensHome() {
        connect()
        type("Usuário", "ana")
        type("Senha", "errada")
        click("Entrar")
        waitFor("Usuário ou senha inválidos")
        node("Entrar").assertExists()
        // A failed login stores no token.
        assertNull(Session.token)
        retype("Senha", "ana123")
        click("Entrar")
        waitFor("Ana!", substring = true)
        waitFor("Família Silva")
    }

    @Test fun registerWaitsForApproval() {
        connect()
        click("Novo por aqui? Criar conta")
        type("Seu nome", "Gabi Silva")
        type("Usuário (para entrar)", "gabi")
        type("Crie uma senha (mín. 6)", "gabi123")
        click("Escolher")
        click("Silva")
        waitFor("Silva")
        click("Criar conta")
        // The account is created pending approval, so the app stays signed out.
        waitFor("Aguarde o administrador aprovar", substring = true)
        click("Voltar para entrar")
        waitFor("Novo por aqui? Criar conta")
        assertNull(Session.token)
    }

    @Test fun changeServerAndLogout() {
        login("ana")
        tab("Perfil")
        click("Sair")
        dialogButton("Sair")
        waitFor("Entrar")
        assertNull(Session.token)
        click("Mudar servidor")
        waitFor("Vamos conectar ao servidor da família")
        assertNull(Session.server)
    }

    @Test fun forcedPasswordChange() {
        // Davi's account starts with a forced password change, so login is not expected to reach
        // home.
        login("davi", home = false)
        waitFor("Crie uma senha só sua para continuar")
        // The forced change offers no way to cancel it.
        node("Cancelar").assertDoesNotExist()
        type("Senha recebida", "davi123")
        type("Nova senha (mín. 6)", "nova123")
        type("Repita a nova senha", "nova12")
        // The mismatch is reported while typing, before saving.
        waitFor("As senhas não conferem")
        retype("Repita a nova senha", "nova123")
        click("Salvar senha")
        waitFor("Acesso rápido")
        assertFalse(Session.user!!.mustChangePassword)
    }

    @Test fun passwordChangeFromProfile() {
        login("ana")
        tab("Perfil")
        click("Trocar senha")
        waitFor("Altere sua senha de acesso")
        type("Senha atual", "errada")
        type("Nova senha (mín. 6)", "nova123")
        type("Repita a nova senha", "nova123")
        click("Salvar senha")
        waitFor("Senha atual incorreta")
        // The error clears on its own before the retry.
        waitGone("Senha atual incorreta")
        retype("Senha atual", "ana123")
        click("Salvar senha")
        waitFor("Senha alterada!")
        waitFor("Meu perfil")
        click("Trocar senha")
        click("Cancelar")
        waitFor("Meu perfil")
    }

    @Test fun sessionSurvivesRestartAndUnauthorizedLogsOut() {
        login("ana")
        restart()
        waitFor("Acesso rápido")
        assertEquals("ana", Session.user?.login)
        // A token the server does not know: the first call answers 401 and the app logs out.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("evsalor", Context.MODE_PRIVATE)
            .edit().putString("token", "expired").commit()
        restart()
        waitFor("Entrar")
        assertNull(Session.token)
        // The 401 clears the token but keeps the chosen server.
        assertTrue(Session.server != null)
    }
}

/** The first user of an empty server registers, becomes admin and is logged in. */
class FirstUserTest : AppTest() {
    override fun seed(): String? = null

    @Test fun firstUserBecomesAdmin() {
        connect()
        waitFor("Primeiro acesso: quem entra primeiro será o administrador.")
        type("Seu nome", "Lia Costa")
        type("Usuário (para entrar)", "lia")
        type("Crie uma senha (mín. 6)", "lia123")
        click("Escolher")
        // Creates the Costa family from the dialog, which becomes the new user's family.
        typeInDialogAndTap("Costa", "Criar e usar")
        click("Criar conta")
        waitFor("Painel do administrador")
        waitFor("Nada agendado por enquanto")
        tab("Amigo")
        waitFor("Nenhum amigo secreto criado", substring = true)
        assertTrue(Session.user!!.isAdmin)
        assertEquals("Costa", Session.user!!.familyName)
    }
}

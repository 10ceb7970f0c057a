/*
 * Robolectric unit tests of Session.normalizeServer and of how Api.raw turns failed calls into an
 * ApiException with a message and a code, using a MockWebServer.
 */
package com.evsalor.app

import com.evsalor.app.data.Api
import com.evsalor.app.data.ApiException
import com.evsalor.app.data.Session
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @Test fun normalizeServerAddsSchemeAndDefaultPort() {
        // Blanks are trimmed and http plus port 8080 are added when missing; an explicit port is
        // kept, a trailing slash is dropped, a path follows the port, and https without a port
        // stays portless.
        assertEquals("http://casa:8080", Session.normalizeServer(" casa "))
        assertEquals("http://casa:9000", Session.normalizeServer("casa:9000/"))
        assertEquals("http://casa:8080/familia", Session.normalizeServer("casa/familia"))
        assertEquals("https://familia.example", Session.normalizeServer("https://familia.example/"))
    }

    private fun failure(base: String, path: String = "/api/me") = runBlocking {
        // The cast throws when the call succeeds or fails with anything else, so the test fails.
        runCatching { Api.raw("GET", path, base = base) }.exceptionOrNull() as ApiException
    }

    @Test fun rawMapsFailuresToMessages() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error": "cadastro aguardando aprovação"}"""))
            server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
            val base = server.url("").toString().trimEnd('/')
            val refused = failure(base)
            // The server's JSON "error" text comes back capitalised, and the HTTP code is kept.
            assertEquals("Cadastro aguardando aprovação", refused.message)
            assertEquals(403, refused.code)
            // A body that is not JSON gives just "Erro" and the code.
            assertEquals("Erro 500", failure(base).message)
        }
        // An address with spaces fails before any request is made.
        assertEquals("Endereço do servidor inválido", failure("casa sem porta").message)
    }
}

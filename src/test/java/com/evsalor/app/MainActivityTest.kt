/*
 * A fresh launch shows server setup, with Conectar disabled while the address is empty.
 */
package com.evsalor.app

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun opensOnServerSetup() {
        launch()
        waitFor("Vamos conectar ao servidor da família")
        waitFor("Endereço do servidor")
        node("Conectar").assertIsNotEnabled()
    }
}

/*
 * Runs the app once against a FamilyServer seeded from a JSON file and dumps what it shows.
 * Without credentials it stops at the connect screen; with them it goes through AppTest.login. The
 * screen's semantics tree is then printed depth-first as lines of text, and under native graphics
 * the decor view is also drawn to a PNG.
 */
package com.evsalor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The start command (see README), not part of the suite: opens MainActivity against the family
 * server's stand-in seeded from stubs/seed.json, optionally connects and logs in
 * (-Dlogin=user:password) and prints the texts of the screen it shows; with
 * -Drobolectric.graphicsMode=NATIVE (x86_64 only) it also saves a PNG of it.
 */
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart : AppTest() {
    /**
     * The file comes from -Dseed, resolved against the working directory.
     */
    override fun seed(): String = File(System.getProperty("seed", "stubs/seed.json")).readText()

    @Test fun start() {
        val credentials = System.getProperty("login", "")
        if (credentials.isBlank()) {
            launch()
            waitFor("Conectar")
        } else login(credentials.substringBefore(':'), credentials.substringAfter(':'))
        rule.waitForIdle()
        println("== Screen texts ==")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        // Without native graphics only the texts are printed.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val shot = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's pixel size: 360×720 dp at xhdpi, two pixels per
            // dp, is about 720×1440.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${shot.absolutePath} ==")
    }

    /**
     * Each node gives its text, any non-empty editable text and its content description in
     * brackets, then its children's lines, in tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }) +
            node.children.flatMap(::texts)
}

/*
 * Callable that, inside runner.run with a confirmation message, POSTs a join for one santa and
 * stores the decoded response list in the loader.
 */
package com.evsalor.app.ui.screens

import com.evsalor.app.data.Api
import com.evsalor.app.data.Santa
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.Runner
import kotlinx.serialization.decodeFromString

internal class SantaJoinAction(private val runner: Runner,private val loader: Loader<List<Santa>>,private val santa: Santa):() -> Unit{override fun invoke(){

            runner.run("Inscrição feita! Aguarde o sorteio 🎁") {
                // The response replaces the loader's whole list rather than patching one entry.
                loader.data = Api.json.decodeFromString<List<Santa>>(Api.raw("POST", "/api/santas/${santa.id}/join", null)) }}}

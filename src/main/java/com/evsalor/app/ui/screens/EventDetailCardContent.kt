/*
 * Renders two answer sections of an event screen in Compose: acknowledgement with a yes/no
 * attendance choice, and the list of items to bring. Every button hands its network call to the
 * shared Runner, along with a confirmation message. Each call hits an /api/events/{id} endpoint
 * and writes the EventDetail decoded from the reply into the shared Loader, so the new state comes
 * from the server instead of being patched locally. Item rows get canClaim true only when the
 * event's attending value is exactly "yes".
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsalor.app.data.Api
import com.evsalor.app.data.Event
import com.evsalor.app.data.EventDetail
import com.evsalor.app.data.Item
import com.evsalor.app.data.body
import com.evsalor.app.ui.components.BigButton
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.Pill
import com.evsalor.app.ui.components.Runner
import com.evsalor.app.ui.theme.Muted
import com.evsalor.app.ui.theme.Tone

import kotlinx.serialization.decodeFromString

// Content of the event detail card: acknowledgement and attendance answer.
@Composable
internal fun ColumnScope.EventDetailCardContent(e: Event, run: Runner, loader: Loader<EventDetail>, id: Int) {
    Text("Sua resposta", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))

    // --- Ciência do evento ---
    if (!e.acknowledged) {
        // Shown only while the event is not yet acknowledged; the POST carries no body, and once
        // the returned detail marks it acknowledged the button gives way to the pill below.
        BigButton(
            "Estou ciente",
            Icons.Rounded.Visibility,
            Modifier.fillMaxWidth(),
            Tone.LAV.fg,
            loading = run.busy,
            onClick = {
                run.run("Marcado como ciente") {
                    // Replacing loader.data with the server's reply is how the acknowledged flag,
                    // and anything else the server changed, reaches this card.
                    loader.data = Api.json.decodeFromString<EventDetail>(
                        Api.raw("POST", "/api/events/$id/ack", null)
                    )
                }
            },
        )
    } else {
        Pill("Você está ciente deste compromisso", Tone.LAV, Icons.Rounded.Visibility)
    }

    // --- RSVP: participar ou não ---
    Spacer(Modifier.height(14.dp))
    Text("Vai participar?", color = Muted, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // Both choices get equal weight, so they split the row width evenly with 10 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Selected only when attending is exactly "yes"; a null or any other value leaves both
        // choices unselected.
        ChoiceButton(
            label = "Vou",
            icon = Icons.Rounded.CheckCircle,
            tone = Tone.SAGE,
            selected = e.attending == "yes",
            modifier = Modifier.weight(1f),
        ) {
            // Posts to the same rsvp endpoint as the other choice and differs only in the
            // attending value sent in the body; tapping an already selected choice still sends the
            // request.
            run.run("Presença confirmada! \uD83C\uDF89") {
                loader.data = Api.json.decodeFromString<EventDetail>(
                    Api.raw("POST", "/api/events/$id/rsvp", body("attending" to "yes"))
                )
            }
        }
        ChoiceButton(
            label = "Não vou",
            icon = Icons.Rounded.Cancel,
            tone = Tone.CORAL,
            selected = e.attending == "no",
            modifier = Modifier.weight(1f),
        ) {
            run.run("Resposta registrada") {
                loader.data = Api.json.decodeFromString<EventDetail>(
                    Api.raw("POST", "/api/events/$id/rsvp", body("attending" to "no"))
                )
            }
        }
    }
}

// Content of the items card: what to bring, claimed and released by whoever is going.
class EventItemsCardContent(
    private val detail: EventDetail,
    private val event: Event,
    private val runner: Runner,
    private val loader: Loader<EventDetail>,
    private val id: Int,
) {

    /**
     * Callers invoke an instance like a function, passing the ColumnScope they are composing in.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // O que levar
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.Rounded.ShoppingBag, Tone.PEACH, 40.dp, 20.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("O que levar", style = MaterialTheme.typography.titleMedium)
                // Only the exact value "yes" counts as attending; any other value shows the
                // confirm-presence prompt, matching the canClaim rule below.
                Text(
                    if (event.attending == "yes") "Escolha o que você vai levar"
                    else "Confirme presença para escolher um item",
                    color = Muted, style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Emits one ItemLine per item in server order; an empty item list leaves only the header
        // and spacer.
        for (item: Item in detail.items) {
            // canClaim is the same for every row, because it depends on the user's attendance and
            // not on the item.
            ItemLine(
                item = item,
                canClaim = event.attending == "yes",
                busy = runner.busy,
                onClaim = {
                    runner.run("Anotado: você leva ${item.name}") {
                        // Uses the explicit serializer overload, which decodes the same
                        // EventDetail as the reified calls above.
                        loader.data = Api.json.decodeFromString(
                            EventDetail.serializer(),
                            Api.raw("POST", "/api/events/$id/items/${item.id}/claim", null)
                        )
                    }
                },
                onRelease = {
                    runner.run("Item liberado") {
                        // Releasing uses DELETE on the same claim path that claiming POSTs to, and
                        // again takes the whole updated detail from the reply.
                        loader.data = Api.json.decodeFromString(
                            EventDetail.serializer(),
                            Api.raw("DELETE", "/api/events/$id/items/${item.id}/claim", null)
                        )
                    }
                },
            )
        }
    }
}

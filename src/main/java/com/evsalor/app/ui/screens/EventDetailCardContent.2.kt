package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingBag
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
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.Runner
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.muted

class EventDetailCardContent(
    private val detail: EventDetail,
    private val event: Event,
    private val runner: Runner,
    private val loader: Loader<EventDetail>,
    private val id: Int,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // O que levar
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.Rounded.ShoppingBag, Tone.PEACH, 40.dp, 20.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text whatever width is left after the 40dp bubble and 12dp gap.
            Column(Modifier.weight(1f)) {
                Text("O que levar", style = MaterialTheme.typography.titleMedium)
                // Only the exact value "yes" counts as attending; any other value shows the
                // confirm-presence prompt, matching the canEdit rule below.
                Text(
                    if (event.attending == "yes") "Escolha o que você vai levar"
                    else "Confirme presença para escolher um item",
                    color = muted, style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        for (item: Item in detail.items) {
            ItemLine(
                item = item,
                canEdit = event.attending == "yes",
                busy = runner.busy,
                onClaim = {
                    runner.run("Anotado: você leva ${item.name}") {
                        // The server answers with the whole EventDetail, so the list is replaced
                        // from that response rather than patching one item, which also picks up
                        // other people's claims.
                        loader.data = Api.json.decodeFromString(
                            EventDetail.serializer(),
                            Api.raw("POST", "/api/events/$id/items/${item.id}/claim", null)
                        )
                    }
                },
                onUnclaim = {
                    runner.run("Item liberado") {
                        // Same as claiming: DELETE releases the item and the returned detail
                        // replaces the list.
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

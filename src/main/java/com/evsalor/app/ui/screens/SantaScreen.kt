/*
 * Loads the user's secret-santa list from GET /api/santas and shows it in a lazy list, reloading
 * when the screen resumes and when a realtime event whose type starts with "santa" arrives. The
 * list shows a loading-or-error item while there is no data, an empty state for an empty list, and
 * one keyed item per santa otherwise. A map from santa id to revealed friend is held in screen
 * state and passed down with the runner and loader to build each item. SantaCard picks its action
 * area from the santa's status and joined flag. RevealBox animates between the hidden prompt and
 * the revealed friend.
 */
package com.evsalor.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsalor.app.data.Api
import com.evsalor.app.data.Santa
import com.evsalor.app.data.SantaFriend
import com.evsalor.app.ui.components.AppCard
import com.evsalor.app.ui.components.BigButton
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.OnRealtime
import com.evsalor.app.ui.components.OnResume
import com.evsalor.app.ui.components.Pill
import com.evsalor.app.ui.components.fmtDateLong
import com.evsalor.app.ui.components.rememberLoader
import com.evsalor.app.ui.components.rememberRunner
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.BrandGradient as brandGradient
import com.evsalor.app.ui.theme.CoralDeep as coralDeep
import com.evsalor.app.ui.theme.Muted as muted

@Composable
fun SantaScreen() {
    // The response body is decoded as a JSON array of Santa; decoding errors surface wherever
    // rememberLoader puts failures.
    val load = rememberLoader { Api.json.decodeFromString<List<Santa>>(Api.raw("GET", "/api/santas", null)) }
    val run = rememberRunner()
    // Revealed friend per santa id, kept while the screen stays composed.
    val revealed = remember { mutableStateMapOf<Int, SantaFriend>() }

    OnResume { load.reload() }
    // The event payload is ignored and the whole list is refetched; any type beginning with
    // "santa" triggers it, and every other type is dropped.
    OnRealtime { type, _ -> if (type.startsWith("santa")) load.reload() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ScreenTitle("Amigo secreto", "🎁") }
        val data = load.data
        // A null list goes to LoadingOrError together with the loader itself; an empty list is
        // handled by the next branch instead.
        if (data == null) {
            item { LoadingOrError(load, emptyText = "", emptySub = "", emptyIcon = Icons.Rounded.Redeem) }
        } else if (data.isEmpty()) {
            item { EmptyState(Icons.Rounded.Redeem, "Nenhum amigo secreto criado. Quando houver um sorteio da família, ele aparecerá aqui.") }
        } else {
            // Item keys are santa ids, and Compose requires them to be unique within the list.
            // Each row is built by calling SantaScreenItem with the list, the revealed map, the
            // runner and the loader, then invoking the returned lambda with this item scope and
            // the index.
            items(data.size, key = { data[it].id }) { i -> SantaScreenItem(data, revealed, run, load)(this, i) }
        }
    }
}

/**
 * Renders one santa as a card: a header with title, participant count and status pill, optional
 * info rows, then exactly one action area. Each callback is supplied by the caller, and busy is
 * forwarded to the buttons.
 */
@Composable
internal fun SantaCard(
    santa: Santa, friend: SantaFriend?, busy: Boolean,
    onJoin: () -> Unit, onLeave: () -> Unit, onReveal: () -> Unit, onHide: () -> Unit,
) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.Rounded.Redeem, Tone.CORAL, 50.dp, 26.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(santa.title, style = MaterialTheme.typography.titleMedium)
                // Singular only for exactly one: 1 gives "1 participante", while 0 or 2 give "0
                // participantes" and "2 participantes".
                Text("${santa.participants} ${if (santa.participants == 1) "participante" else "participantes"}", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            // Only the literal "drawn" counts as drawn here; any other status string shows the
            // open-registration pill with no icon.
            Pill(
                if (santa.status == "drawn") "Sorteado" else "Inscrições abertas",
                tone = if (santa.status == "drawn") Tone.SAGE else Tone.BUTTER,
                icon = if (santa.status == "drawn") Icons.Rounded.CheckCircle else null,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Blank dates, budget and description are skipped entirely instead of showing an empty
        // row.
        if (santa.exchangeDate.isNotBlank()) InfoRow(Icons.Rounded.CalendarMonth, "Troca de presentes: ${fmtDateLong(santa.exchangeDate)}")
        if (santa.budget.isNotBlank()) InfoRow(Icons.Rounded.Payments, "Valor sugerido: ${santa.budget}")
        // The automatic draw date is shown only while the status is "open", so it disappears once
        // the santa is drawn.
        if (santa.status == "open" && santa.drawDate.isNotBlank()) InfoRow(Icons.Rounded.Shuffle, "Sorteio automático: ${fmtDateLong(santa.drawDate)}")
        if (santa.description.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(santa.description, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))

        // Branches are checked in order. Open and not joined offers to join; open and joined shows
        // the participating banner with a leave button. Drawn and joined shows the reveal box.
        // Every other combination, including an unrecognised status, falls to the final message.
        when {
            santa.status == "open" && !santa.joined ->
                BigButton("Quero participar", Icons.Rounded.Redeem, Modifier.fillMaxWidth(), container = coralDeep, loading = busy, onClick = onJoin)
            santa.status == "open" && santa.joined -> {
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), color = Tone.SAGE.bg) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(18.dp), tint = Tone.SAGE.fg)
                        Spacer(Modifier.width(8.dp))
                        Text("Você está participando!", color = Tone.SAGE.fg, style = MaterialTheme.typography.titleSmall)
                    }
                }
                // The leave button is disabled while busy, so it cannot fire again while an action
                // is in progress.
                TextButton(onClick = onLeave, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !busy) { Text("Cancelar participação") }
            }
            // A null friend makes RevealBox show the reveal prompt; a non-null one shows the
            // result.
            santa.status == "drawn" && santa.joined -> RevealBox(friend, busy, onReveal, onHide)
            else -> Text("O sorteio já foi realizado e você não estava inscrito.", color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    // Icon and text sit in one row with a small vertical padding, so consecutive info rows stack
    // evenly.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = muted)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RevealBox(friend: SantaFriend?, busy: Boolean, onReveal: () -> Unit, onHide: () -> Unit) {
    // The scale swings from 1 to 1.08 over 900 ms and back again, a full cycle of 1800 ms. The
    // transition runs for as long as RevealBox is composed, but only the hidden branch reads it.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        1f, 1.08f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "s"
    )
    // The content switches whenever friend changes by equality, for example from null to a friend
    // on reveal or back to null on hide. The new content fades in over 400 ms while scaling up
    // from 0.85, and the old one fades out over 200 ms.
    AnimatedContent(
        targetState = friend,
        transitionSpec = { (fadeIn(tween(400)) + scaleIn(initialScale = 0.85f)) togetherWith fadeOut(tween(200)) },
        label = "reveal",
    ) { f ->
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(22.dp)).background(brandGradient)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The lambda branches on f, the animated state, rather than on friend, so outgoing
            // content keeps showing its own state while it fades out.
            when {
                f == null -> {
                    Box(
                        Modifier.scale(pulse).size(72.dp).clip(RoundedCornerShape(24.dp)).background(Color.White.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.Redeem, null, Modifier.size(40.dp), tint = Color.White) }
                    Spacer(Modifier.height(12.dp))
                    Text("Seu amigo secreto foi sorteado!", color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                    Text("Confira longe de curiosos 😉", color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(14.dp))
                    // The reveal button passes busy as its loading flag; the actual fetch is done
                    // by whatever onReveal triggers.
                    BigButton("Revelar meu amigo", Icons.Rounded.Visibility, container = Color.White, onContainer = Tone.SAGE.fg, loading = busy, onClick = onReveal)
                }
                else -> {
                    Text("Você tirou", color = Color.White.copy(alpha = 0.9f))
                    Spacer(Modifier.height(6.dp))
                    Text(f.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 34.sp)
                    // The family chip is added only when a family name is present, so a friend
                    // without one shows just the name.
                    if (f.familyName.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.25f)).padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.Groups, null, Modifier.size(16.dp), tint = Color.White)
                            Spacer(Modifier.width(6.dp))
                            Text(f.familyName, color = Color.White, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.85f))
                        Spacer(Modifier.width(4.dp))
                        Text("Só você vê esta informação", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
                    }
                    // Hiding has no busy check and simply invokes onHide, which lets the caller
                    // clear the revealed friend and bring back the prompt.
                    TextButton(onClick = onHide) { Text("Ocultar", color = Color.White.copy(alpha = 0.9f)) }
                }
            }
        }
    }
}

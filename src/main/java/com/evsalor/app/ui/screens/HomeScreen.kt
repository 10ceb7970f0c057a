/*
 * Builds the home screen as a lazy list: a header greeting the signed-in user by time of day and
 * family name, then a block drawn from a Summary fetched from /api/summary. The summary loader
 * reloads on resume and on realtime events, so the alert cards, upcoming events and task list
 * follow server changes. Cards, shortcut tiles and links move between screens through the
 * NavController using route strings. The admin card is the exception: it opens the server's
 * /admin/ page in another activity. AlertCard and EmptyCard are the shared card layouts the list
 * uses.
 */
package com.evsalor.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evsalor.app.data.Api
import com.evsalor.app.data.Session
import com.evsalor.app.data.Summary
import com.evsalor.app.ui.components.GradientHeader
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.LoaderContent
import com.evsalor.app.ui.components.OnRealtime
import com.evsalor.app.ui.components.OnResume
import com.evsalor.app.ui.components.SectionTitle
import com.evsalor.app.ui.components.ShortcutTile
import com.evsalor.app.ui.components.firstName
import com.evsalor.app.ui.components.rememberLoader
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.Muted as muted
import java.time.LocalTime

/**
 * Picks the greeting from the device's local hour. Hours 0 to 11 give "Bom dia", 12 to 17 give
 * "Boa tarde", and 18 to 23 give "Boa noite". For example, 17:59 still greets with "Boa tarde".
 * The greeting is only recomputed when the header recomposes.
 */
private fun greeting(): String {
    val h = LocalTime.now().hour
    return when {
        h < 12 -> "Bom dia"
        h < 18 -> "Boa tarde"
        else -> "Boa noite"
    }
}

/**
 * Composes the home list. Session.user is read once per composition and may be null, in which case
 * the header uses the fallback texts.
 */
@Composable
fun HomeScreen(nav: NavController) {
    val user = Session.user
    // The GET request and the decoding into Summary happen in one lambda. A failure in either step
    // is thrown to rememberLoader, not handled here.
    val loader = rememberLoader { Api.json.decodeFromString(Summary.serializer(), Api.raw("GET", "/api/summary", null)) }
    // Reloads each time the screen resumes, so returning from another screen shows fresh counts
    // and lists.
    OnResume { loader.reload() }
    // recarrega o resumo em eventos ao vivo, exceto presença e mensagens
    OnRealtime { type, _ -> if (type != "presence" && type != "message") loader.reload() }
    // The context is read during composition because LocalContext.current is only available there.
    // The admin card's click handler uses it later.
    val context = LocalContext.current

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // With no user the title uses firstName of an empty string. A null or blank family
            // name gives the welcome subtitle. Otherwise the name is prefixed with "Família", and
            // a doubled prefix is collapsed: "Família Costa" becomes "Família Família Costa", then
            // "Família Costa".
            GradientHeader(
                title = "${greeting()}, ${firstName(user?.name.orEmpty())}!",
                subtitle = user?.familyName?.takeIf { it.isNotBlank() }
                    ?.let { "Família $it".replace("Família Família", "Família") } ?: "Bem-vindo(a) à família",
            )
        }
        item {
            // This lambda receives the decoded Summary. What shows while loading or after a
            // failure is decided by LoaderContent.
            LoaderContent(loader) { summary ->
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Spacer(Modifier.height(16.dp))
                    // Alerts are stacked in this order: drawn secret santa, then pending
                    // acknowledgements, then open sign-ups. Each alert is followed by its own
                    // spacer.
                    if (summary.santaReady > 0) {
                        AlertCard(Icons.Rounded.Redeem, Tone.CORAL, "Seu amigo secreto foi sorteado!",
                            "Toque para descobrir quem você tirou") { nav.navigate("santa") }
                        Spacer(Modifier.height(10.dp))
                    }
                    if (summary.pendingAcks > 0) {
                        // Chooses singular or plural wording. A count of 1 gives "1 compromisso
                        // aguardando você", and a count of 3 gives "3 compromissos aguardando
                        // você".
                        val msg = if (summary.pendingAcks == 1) "1 compromisso aguardando você"
                        else "${summary.pendingAcks} compromissos aguardando você"
                        AlertCard(Icons.Rounded.Notifications, Tone.BUTTER, msg,
                            "Marque \"ciente\" e diga se vai participar") { nav.navigate("agenda") }
                        Spacer(Modifier.height(10.dp))
                    }
                    // The open-sign-up card is suppressed whenever a draw is ready. This means the
                    // two secret santa cards never appear together.
                    if (summary.openSantas > 0 && summary.santaReady == 0) {
                        AlertCard(Icons.Rounded.Redeem, Tone.LAV, "Amigo secreto com inscrições abertas",
                            "Diga se vai participar do sorteio") { nav.navigate("santa") }
                        Spacer(Modifier.height(10.dp))
                    }

                    SectionTitle("Acesso rápido")
                    // Each entry pairs a label, icon and tone with its navigation action. The list
                    // order decides where each tile sits in the grid.
                    val shortcuts = listOf(
                        Triple("Agenda", Icons.Rounded.CalendarMonth, Tone.SAGE) to { nav.navigate("agenda") },
                        Triple("Minha escala", Icons.Rounded.Checklist, Tone.LAV) to { nav.navigate("tasks") },
                        Triple("Conversas", Icons.Rounded.Forum, Tone.PEACH) to { nav.navigate("chat") },
                        Triple("Amigo secreto", Icons.Rounded.Redeem, Tone.CORAL) to { nav.navigate("santa") },
                        Triple("Famílias", Icons.Rounded.FamilyRestroom, Tone.BUTTER) to { nav.navigate("families") },
                        Triple("Perfil", Icons.Rounded.Person, Tone.SAGE) to { nav.navigate("profile") },
                    )
                    // chunked(3) splits the six shortcuts into two rows of three. If the count
                    // were not a multiple of three, the last row would hold fewer tiles, and their
                    // weight(1f) would stretch them to fill the row.
                    shortcuts.chunked(3).forEach { row ->
                        Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { (meta, onClick) ->
                                val badge = if (meta.first == "Conversas") Session.unread else 0
                                ShortcutTile(meta.first, meta.second, meta.third, Modifier.weight(1f), badge, onClick)
                            }
                        }
                    }

                    // Comparing with true treats a null user or a null flag as not admin.
                    if (user?.isAdmin == true) {
                        AlertCard(
                            Icons.Rounded.AdminPanelSettings, Tone.SAGE,
                            "Painel do administrador",
                            "Cadastre compromissos, escala, itens e amigo secreto",
                        ) {
                            // The URL is Session.server with "/admin/" appended. ACTION_VIEW hands
                            // it to whichever app handles it, outside this app's navigation graph.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Session.server}/admin/")))
                        }
                    }

                    SectionTitle("Próximos compromissos", Modifier.padding(top = 8.dp)) {
                        Text("Ver agenda", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { nav.navigate("agenda") }.padding(6.dp))
                    }
                    // An empty list shows a single placeholder card instead of event rows.
                    if (summary.nextEvents.isEmpty()) {
                        EmptyCard(Icons.Rounded.EventAvailable, "Nada agendado por enquanto", Tone.SAGE)
                    } else summary.nextEvents.forEach { ev ->
                        EventRow(ev) { nav.navigate("event/${ev.id}") }
                        // The spacer follows every event row, including the last one, so the next
                        // section title starts below a gap.
                        Spacer(Modifier.height(10.dp))
                    }

                    SectionTitle("Minha escala", Modifier.padding(top = 8.dp)) {
                        Text("Ver tudo", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { nav.navigate("tasks") }.padding(6.dp))
                    }
                    // The task list follows the same pattern as events. Each TaskRow has no click
                    // action here; the full list is reached through the "Ver tudo" link.
                    if (summary.myTasks.isEmpty()) {
                        EmptyCard(Icons.Rounded.Checklist, "Você não está escalado nos próximos dias", Tone.LAV)
                    } else summary.myTasks.forEach { t ->
                        TaskRow(t)
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

/**
 * A clickable card tinted with the tone's background colour. The icon sits in a white rounded box,
 * the title and text use the tone's foreground colour, and a chevron trails on the right.
 */
@Composable
fun AlertCard(icon: ImageVector, tone: Tone, title: String, text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(22.dp),
        color = tone.bg,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(15.dp)).background(Color.White),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = tone.fg) }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the leftover width. Long text then wraps
            // instead of pushing the chevron off the card.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = tone.fg)
                // The body text uses the same foreground colour at 85% alpha, so it reads as
                // secondary to the bold title.
                Text(text, style = MaterialTheme.typography.bodySmall, color = tone.fg.copy(alpha = 0.85f))
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = tone.fg)
        }
    }
}

/**
 * A non-clickable white card pairing a tone-coloured icon bubble with muted text, shown when a
 * section has no items.
 */
@Composable
fun EmptyCard(icon: ImageVector, text: String, tone: Tone) {
    Surface(shape = RoundedCornerShape(22.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBubble(icon, tone, size = 40.dp, iconSize = 20.dp)
            Spacer(Modifier.width(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium, color = muted)
        }
    }
}

/*
 * Screen-level building blocks: loader placeholders, empty states, titles, and rows for events and
 * rota tasks. They are built on the shared widgets. Event and task rows turn dates into long pt-BR
 * text through fmtDateLong, drop blank parts, and join the rest with " · ". A task row shows a
 * done check only when given a toggle handler, and the check's look follows task.myDone.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsalor.app.data.Event
import com.evsalor.app.data.Task
import com.evsalor.app.ui.components.AppCard
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.LoaderContent
import com.evsalor.app.ui.components.fmtDateLong
import com.evsalor.app.ui.theme.Muted
import com.evsalor.app.ui.theme.SageDeep
import com.evsalor.app.ui.theme.Tone

/** A loader's spinner or error. */
@Composable
fun LoadingOrError(loader: Loader<*>, emptyText: String = "", emptySub: String = "", emptyIcon: ImageVector? = null) {
    // The content lambda is empty, so once data loads nothing is drawn; only the spinner, or the
    // error with its retry, ever shows.
    LoaderContent(loader) { }
}

/**
 * An empty state as a title with a muted subtitle, both centred.
 */
@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(subtitle, color = Muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/**
 * An empty state as an icon in a 56.dp lavender bubble above muted centred text.
 */
@Composable
fun EmptyState(icon: ImageVector, text: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconBubble(icon, Tone.LAV, 56.dp, 28.dp)
        Text(text, Modifier.padding(top = 12.dp), color = Muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun ScreenTitle(title: String, emoji: String) {
    // Title and emoji are joined by a space into one headline.
    Text("$title $emoji", Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 6.dp),
        style = MaterialTheme.typography.headlineMedium)
}

/** An event: title, date (unless [compact]), time and place; tap opens it. */
@Composable
fun EventRow(event: Event, compact: Boolean = false, onClick: () -> Unit) {
    // The whole card is the tap target, through AppCard's clickable variant.
    AppCard(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.Rounded.Event, Tone.SAGE, 40.dp, 20.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(event.title, style = MaterialTheme.typography.titleSmall)
                // Blank time or location becomes null and is dropped, and compact drops the date,
                // so a compact row with time "20:00" and no location reads just "20:00". A date
                // that does not parse is shown as it is.
                val whenText = listOfNotNull(if (compact) null else fmtDateLong(event.date), event.time.ifBlank { null }, event.location.ifBlank { null })
                Text(whenText.joinToString(" · "), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A rota task; with [onToggle] it carries a done check. */
@Composable
fun TaskRow(task: Task, onToggle: (() -> Unit)? = null) {
    // No onClick is passed, so only the toggle button reacts to taps.
    AppCard(contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing icon gives empty text, but the spacer stays, so names still start at the
            // same place.
            Text(task.icon.orEmpty(), fontSize = 22.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(task.name, style = MaterialTheme.typography.titleSmall)
                // Assignee names are joined with ", "; no assignees gives an empty string.
                val who = task.assignees.joinToString(", ") { it.name }
                // Blank parts are filtered out before joining, so a task without assignees shows
                // only its date, with no trailing " · ".
                Text(listOf(fmtDateLong(task.date), who).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            // With no handler there is no check at all. A filled SageDeep check means the current
            // user has done the task, an empty muted circle means not yet; "Concluir" labels both.
            if (onToggle != null) IconButton(onClick = onToggle) {
                Icon(if (task.myDone) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    "Concluir", tint = if (task.myDone) SageDeep else Muted)
            }
        }
    }
}

/**
 * Shows the action on offer: while the password is shown, the icon offers to hide it, and the
 * other way round.
 */
@Composable
fun passwordToggleIcon(show: Boolean) {
    Icon(if (show) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        if (show) "Ocultar senha" else "Mostrar senha", tint = Muted)
}

@Composable
fun ActionLabel(text: String) {
    // Text in the primary colour, for labels inside text buttons.
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

@Composable
fun EmojiText(emoji: String, modifier: Modifier = Modifier) {
    // The emoji is drawn at 24.sp and centred in whatever width the modifier gives.
    Text(emoji, modifier, fontSize = 24.sp, textAlign = TextAlign.Center)
}

/**
 * A heading in the theme's titleLarge style.
 */
@Composable
fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge)
}

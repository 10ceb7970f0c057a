/*
 * Builds three screens: a month calendar with that day's events and tasks, an event detail page,
 * and a list of the user's own tasks. Each screen fetches JSON with Api.raw inside a loader,
 * decodes it with Api.json, and reloads when resumed. The calendar also reloads on the realtime
 * types event_new and task_assigned. The calendar keeps the shown month and selected day as saved
 * ISO strings; MonthGrid draws dots from the loaded data and reports picks back, and the list
 * below filters to the picked day. Task actions go through a runner whose busy flag disables the
 * buttons, then reload the list.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.evsalor.app.data.Api
import com.evsalor.app.data.CalendarData
import com.evsalor.app.data.EventDetail
import com.evsalor.app.data.Item
import com.evsalor.app.data.Task
import com.evsalor.app.ui.components.AppCard
import com.evsalor.app.ui.components.OnRealtime
import com.evsalor.app.ui.components.OnResume
import com.evsalor.app.ui.components.fmtDateLong
import com.evsalor.app.ui.components.rememberLoader
import com.evsalor.app.ui.components.rememberRunner
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.CoralDeep as coralDeep
import com.evsalor.app.ui.theme.Ink as ink
import com.evsalor.app.ui.theme.LavDeep as lavDeep
import com.evsalor.app.ui.theme.Line as line
import com.evsalor.app.ui.theme.Muted as muted
import com.evsalor.app.ui.theme.SageDeep as sageDeep

import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/**
 * Brazilian Portuguese locale, used here by MonthHeader to spell out month names.
 */
internal val PT = Locale("pt", "BR")

/* ───────────────────────────  Agenda  ─────────────────────────── */

@Composable
fun AgendaScreen(nav: NavController) {
    // Both values are stored as ISO strings and parsed back on every recomposition;
    // YearMonth.toString gives yyyy-MM and LocalDate.toString gives yyyy-MM-dd, which the matching
    // parse calls read.
    var month by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val ym = YearMonth.parse(month)
    val selected = LocalDate.parse(date)

    // The month string is passed as the loader's key, so the fetch is tied to the shown month and
    // not to the selected day.
    val loader = rememberLoader(month) {
        // The grid shows at most 6 leading days before the 1st and at most 14 trailing days after
        // the month's end. A week before and two weeks after therefore cover every visible cell's
        // dots.
        val from = ym.atDay(1).minusDays(7)
        val to = ym.atEndOfMonth().plusDays(14)
        Api.json.decodeFromString<CalendarData>(Api.raw("GET", "/api/calendar?from=$from&to=$to", null))
    }
    // Reloading on resume picks up changes made on other screens, such as claiming or finishing a
    // task.
    OnResume { loader.reload() }
    // Only these two message types trigger a refetch; all other realtime types are ignored here.
    OnRealtime { type, _ -> if (type == "event_new" || type == "task_assigned") loader.reload() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Agenda", style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.weight(1f).padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 6.dp))
                // volta para o mês e o dia de hoje
                if (ym != YearMonth.now()) {
                    // Resets both the month and the selected day. Inside the current month the
                    // button is hidden, even when another day is selected.
                    TextButton(onClick = {
                        month = YearMonth.now().toString()
                        date = LocalDate.now().toString()
                    }) { Text("Hoje") }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Prev and next only change the month. The selected day stays as it was, so it may
                // fall outside the new grid.
                MonthHeader(Modifier.padding(horizontal = 8.dp),
                    month = ym,
                    onPrev = { month = ym.minusMonths(1).toString() },
                    onNext = { month = ym.plusMonths(1).toString() })
                // Picking a greyed day from a neighbouring month also moves the view to that
                // month. The selected day then appears as an in-month cell.
                MonthGrid(ym, selected, loader.data,
                    onPick = {
                        date = it.toString()
                        if (it.month != ym.month) month = YearMonth.from(it).toString()
                    })
                // The three colours match the dot colours that MonthGrid uses.
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Legend(sageDeep, "evento")
                    Legend(coralDeep, "sua tarefa")
                    Legend(lavDeep, "tarefa")
                }
            }
        }

        val data = loader.data
        // While the data is null, only the loading/error item is shown below the grid. The grid
        // itself still draws, without dots.
        if (data == null) { item { LoadingOrError(loader) } } else {
            // Server dates are matched as plain strings against selected.toString(), so they must
            // be in yyyy-MM-dd form to match.
            val dayEvents = data.events.filter { it.date == selected.toString() }
            val dayTasks = data.tasks.filter { it.date == selected.toString() }
            // The free-day card appears only when both lists are empty. In that case the two
            // items() calls below add nothing.
            if (dayEvents.isEmpty() && dayTasks.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
                        AppCard(contentPadding = PaddingValues(24.dp)) {
                            Text("Dia livre ✨", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // Keys must be unique across the whole LazyColumn. The e and t prefixes stop an event
            // and a task with the same id from colliding.
            items(dayEvents.size, key = { "e${dayEvents[it].id}" }) { i -> AgendaEventItem(dayEvents, nav)(this, i) }
            items(dayTasks, key = { "t${it.id}" }) { task -> Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) { TaskRow(task) } }
        }
    }
}

/**
 * Legend entry made of a small coloured circle followed by a muted label.
 */
@Composable
internal fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

/**
 * Draws a Sunday-first month grid of up to six weeks. Each cell shows the day number and up to two
 * dots. Tapping a cell passes its date to onPick. With null data all day sets are empty, so no
 * dots are drawn.
 */
@Composable
internal fun MonthGrid(month: YearMonth, selected: LocalDate, data: CalendarData?, onPick: (LocalDate) -> Unit) {
    val today = LocalDate.now()
    // Day sets hold date strings, so the per-cell lookups compare date.toString() against the
    // server's date text.
    val eventDays = data?.events?.map { it.date }?.toSet().orEmpty()
    val taskDays = data?.tasks?.map { it.date }?.toSet().orEmpty()
    // Days that have at least one task where mine is true. These take the coral dot over the
    // lavender one.
    val mineDays = data?.tasks?.filter { it.mine }?.map { it.date }?.toSet().orEmpty()
    val first = month.atDay(1)
    // dayOfWeek.value runs from Monday=1 to Sunday=7. If the 1st is a Wednesday, 3 % 7 = 3 and the
    // grid starts three days earlier on Sunday. If the 1st is a Sunday, 7 % 7 = 0 and the grid
    // starts on the 1st.
    val start = first.minusDays((first.dayOfWeek.value % 7).toLong()) // domingo = 0

    AppCard(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            listOf("D", "S", "T", "Q", "Q", "S", "S").forEach { d ->
                Text(d, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium, color = muted)
            }
        }
        Spacer(Modifier.height(6.dp))
        // At most six rows of seven days are drawn, which is enough for a 31-day month that starts
        // on Saturday (6 leading days + 31 = 37 cells).
        repeat(6) { week ->
            val rowStart = start.plusDays(week * 7L)
            // The sixth row starts 35 days after the grid start. If that day is already outside
            // the month, the whole row is, so it is dropped. For example, a 30-day month starting
            // on Sunday shows five rows.
            if (week == 5 && rowStart.month != month.month) return@repeat
            Row(Modifier.fillMaxWidth()) {
                repeat(7) { col ->
                    val date = rowStart.plusDays(col.toLong())
                    val inMonth = date.month == month.month
                    val isSelected = date == selected
                    val key = date.toString()
                    // clip comes before background and clickable, so the selected fill and the
                    // touch ripple both take the rounded shape. Today gets only an outline when it
                    // isn't the selected day, because the selected fill already marks it.
                    Column(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isSelected) sageDeep else Color.Transparent)
                            .then(if (date == today && !isSelected)
                                Modifier.border(1.5.dp, sageDeep.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                            else Modifier)
                            .clickable { onPick(date) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The day number is bold for the selected day and for today. It is white
                        // on the selected fill and faded for days outside the shown month; inMonth
                        // compares only the month of year.
                        Text(
                            date.dayOfMonth.toString(),
                            fontSize = 15.sp,
                            fontWeight = if (isSelected || date == today) FontWeight.Bold else FontWeight.Normal,
                            color = when {
                                isSelected -> Color.White
                                !inMonth -> muted.copy(alpha = 0.4f)
                                else -> ink
                            }
                        )
                        // The fixed 8dp height keeps the day numbers aligned whether or not a cell
                        // has dots.
                        Row(Modifier.height(8.dp).padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                            // A cell shows at most two dots: one for events and one for tasks. On
                            // the selected cell the dots turn white to stand out on the fill, and
                            // a non-mine task dot stays slightly translucent.
                            if (key in eventDays) Dot(if (isSelected) Color.White else sageDeep)
                            if (key in mineDays) Dot(if (isSelected) Color.White else coralDeep)
                            else if (key in taskDays) Dot(if (isSelected) Color.White.copy(alpha = 0.8f) else lavDeep)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Dot(color: Color) {
    Box(Modifier.size(5.dp).clip(CircleShape).background(color))
}

/**
 * Title row with arrow buttons on both sides. The month name is written out in Portuguese with its
 * first letter capitalized, followed by the year.
 */
@Composable
private fun MonthHeader(modifier: Modifier = Modifier, month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrev) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Mês anterior") }
        Text("${month.month.getDisplayName(java.time.format.TextStyle.FULL, PT).replaceFirstChar { it.uppercase() }} de ${month.year}",
            Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onNext) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Próximo mês") }
    }
}

/**
 * Loads one event by id and shows its date, time and location. Below that come the attendance card
 * and, when the event has items, the items card; both get the runner and loader so they can act
 * and then refresh.
 */
@Composable
fun EventDetailScreen(nav: NavController, id: Int) {
    // Keyed by id, so opening another event loads that event's detail. This screen refreshes only
    // on resume, with no realtime listener.
    val loader = rememberLoader(id) {
        Api.json.decodeFromString<EventDetail>(Api.raw("GET", "/api/events/$id", null))
    }
    val run = rememberRunner()
    OnResume { loader.reload() }
    val data = loader.data
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Voltar")
                }
                // The header falls back to "Evento" while loading or after an error, when data is
                // null.
                Text(data?.event?.title ?: "Evento", style = MaterialTheme.typography.titleLarge)
            }
        }
        // While data is null, only the header and the loading/error item are shown.
        if (data == null) { item { LoadingOrError(loader) } } else {
            val event = data.event
            item {
                Column {
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                        AppCard(contentPadding = PaddingValues(16.dp)) {
                            Text(event.title, style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(10.dp))
                            InfoLine(Icons.Rounded.CalendarMonth, fmtDateLong(event.date))
                            InfoLine(Icons.Rounded.Schedule, event.time)
                            InfoLine(Icons.Rounded.Place, event.location)
                        }
                        Spacer(Modifier.height(14.dp))
                        // Ack and attendance; each answer replaces the loaded detail with the server's.
                        AppCard { EventDetailCardContent(event, run, loader, id) }
                    }

                    // The items card is left out entirely when the event has no items.
                    if (data.items.isNotEmpty()) {
                        // Claiming is allowed only once the answer is "Vou".
                        AppCard(Modifier.padding(horizontal = 20.dp)) {
                            EventItemsCardContent(data, event, run, loader, id)(this)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row with a small muted icon and a line of body text, used for the event's date, time and
 * location.
 */
@Composable
private fun InfoLine(icon: ImageVector, text: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = muted, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Toggle-style button. When selected it is filled with tone.fg, has white content and no border.
 * When not selected it uses tone.bg with a faint tone.fg border and tone.fg content.
 */
@Composable
internal fun ChoiceButton(label: String, icon: ImageVector, tone: Tone, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick, modifier = modifier.height(56.dp), shape = RoundedCornerShape(16.dp),
        color = if (selected) tone.fg else tone.bg,
        border = if (selected) null else BorderStroke(1.dp, tone.fg.copy(alpha = 0.15f))
    ) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else tone.fg)
            Spacer(Modifier.width(8.dp))
            Text(label, color = if (selected) Color.White else tone.fg, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * One item row. Items held by the user get a sage background. The subtitle joins the quantity,
 * skipped when blank, with who brings the item using " · ". For example, quantity "2 kg" on a free
 * item reads "2 kg · livre".
 */
@Composable
internal fun ItemLine(item: Item, canClaim: Boolean, busy: Boolean, onClaim: () -> Unit, onRelease: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (item.mine) Tone.SAGE.bg else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(
                    item.quantity.takeIf(String::isNotBlank),
                    when {
                        item.mine -> "você leva"
                        item.assignedName.isNotBlank() -> "${item.assignedName} leva"
                        else -> "livre"
                    }
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (item.mine) sageDeep else muted
            )
        }
        when {
            // The first matching branch wins, so the user's own item always offers Remover, even
            // if other conditions would match. Both buttons are disabled while busy.
            item.mine -> TextButton(onRelease, enabled = !busy) { Text("Remover") }
            // Levo eu appears only for unassigned items when canClaim is true. An unassigned item
            // without canClaim gets no trailing control.
            item.assignedUserId == null && canClaim -> OutlinedButton(
                onClick = onClaim, enabled = !busy, shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = sageDeep),
                border = BorderStroke(1.dp, sageDeep.copy(alpha = 0.4f))
            ) { Text("Levo eu") }
            // An item held by someone else shows a grey check instead of a button.
            item.assignedUserId != null -> Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = line)
        }
    }
}

/* ─────────────────────────  Minhas tarefas  ───────────── */

@Composable
fun MyTasksScreen(nav: NavController) {
    // This loader has no key, so only the reload calls below refetch the list.
    val loader = rememberLoader {
        Api.json.decodeFromString<List<Task>>(Api.raw("GET", "/api/tasks/mine", null))
    }
    val run = rememberRunner()
    OnResume { loader.reload() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Voltar")
                }
                Text("Minhas tarefas", style = MaterialTheme.typography.titleLarge)
            }
        }
        // Three states: null shows the loading/error item, an empty list shows the empty card, and
        // otherwise the intro text is followed by one card per task.
        val tasks = loader.data
        if (tasks == null) { item { LoadingOrError(loader) } }
        else if (tasks.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                    AppCard(contentPadding = PaddingValues(28.dp)) {
                        Text("Sem tarefas por aqui ✨", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        } else {
            item {
                Text("Estas são as tarefas da casa que ficaram com você. Conclua ou devolva se não der.",
                    style = MaterialTheme.typography.bodyMedium, color = muted,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            }
            items(tasks, key = { it.id }) { task ->
                AppCard(Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    border = BorderStroke(1.dp, Tone.SAGE.fg.copy(alpha = 0.3f))) {
                    // A task with no icon still renders an empty text line at this size.
                    Text(task.icon ?: "", fontSize = 24.sp)
                    Text(task.name, style = MaterialTheme.typography.titleMedium)
                    // isNullOrBlank lets the compiler treat description as non-null in the branch.
                    // Null, empty and whitespace-only descriptions are all hidden.
                    if (!task.description.isNullOrBlank()) {
                        Text(task.description, style = MaterialTheme.typography.bodySmall, color = muted)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One runner is shared by all cards. While any Concluir or Devolver
                        // request runs, every task's buttons are disabled. The reload inside the
                        // same block runs after the POST, so the list is refetched once the
                        // request finishes.
                        Button(
                            onClick = { run { Api.raw("POST", "/api/tasks/${task.id}/done"); loader.reload() } },
                            enabled = !run.busy, modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(vertical = 11.dp)
                        ) {
                            Icon(Icons.Rounded.Check, contentDescription = null) // Concluir
                            Spacer(Modifier.width(6.dp))
                            Text("Concluir")
                        }
                        // Devolver posts to the return endpoint and then reloads, mirroring
                        // Concluir.
                        OutlinedButton(
                            onClick = { run { Api.raw("POST", "/api/tasks/${task.id}/return"); loader.reload() } },
                            enabled = !run.busy, modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(vertical = 11.dp)
                        ) {
                            Icon(Icons.Rounded.Undo, contentDescription = null) // Devolver
                            Spacer(Modifier.width(6.dp))
                            Text("Devolver")
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the agenda's gradient header as a lazy-list item, showing one month with arrows to step
 * between months and a button to jump to today. The class never changes its own month. Each button
 * writes ISO strings into two MutableState holders owned by the caller, so the title only changes
 * once the caller builds a new item from those states.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evsalor.app.ui.components.GradientHeader
import java.time.LocalDate
import java.time.YearMonth

/**
 * month is the month shown; buttons write monthStr and selectedStr as YearMonth and LocalDate
 * strings, e.g. "2024-05" and "2024-05-17".
 */
class AgendaHeaderItem(
    private val month: YearMonth,
    private val monthStr: MutableState<String>,
    private val selectedStr: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GradientHeader(
            title = "Agenda",
            subtitle = "Compromissos e escala de tarefas",
            actions = {
                IconButton(onClick = {
                    monthStr.value = YearMonth.now().toString()
                    selectedStr.value = LocalDate.now().toString()
                }) {
                    Icon(
                        Icons.Default.CalendarToday,
                        contentDescription = "Hoje",
                        tint = Color.White,
                    )
                }
            },
            bottomContent = {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the captured month rather than monthStr, so two clicks before
                    // recomposition write the same value; the year rolls back, e.g. 2024-01 gives
                    // "2023-12".
                    IconButton(onClick = { monthStr.value = month.minusMonths(1).toString() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Mês anterior",
                            tint = Color.White,
                        )
                    }
                    // Full month name in the PT locale, with its first character uppercased.
                    val monthName =
                        month.month.getDisplayName(java.time.format.TextStyle.FULL, PT)
                            .replaceFirstChar { it.uppercase() }
                    // weight(1f) makes the title fill the space between the two arrow buttons,
                    // centring the text between them.
                    Text(
                        text = "$monthName de ${month.year}",
                        style = MaterialTheme.typography.titleLarge,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    // Mirrors the previous-month button; 2024-12 gives "2025-01".
                    IconButton(onClick = { monthStr.value = month.plusMonths(1).toString() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Próximo mês",
                            tint = Color.White,
                        )
                    }
                }
            },
        )
    }
}

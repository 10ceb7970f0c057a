/*
 * Draws the month grid for the loaded calendar data, a colour legend and a heading for the
 * selected day. Tapping a day writes that day's ISO text into selectedStr. When the tapped day
 * lies outside the shown month, it also writes the day's year-month text into monthStr. The caller
 * owns both states and can rebuild this item from them.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsalor.app.data.CalendarData
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.SectionTitle
import com.evsalor.app.ui.components.fmtDateLong
import com.evsalor.app.ui.theme.CoralDeep as coralDeep
import com.evsalor.app.ui.theme.LavDeep as lavDeep
import com.evsalor.app.ui.theme.SageDeep as sageDeep

import java.time.LocalDate
import java.time.YearMonth

// Grade do mês com legenda e o título do dia selecionado
class AgendaMonthItem(
    private val loader: Loader<CalendarData>,
    private val month: YearMonth?,
    private val selected: LocalDate?,
    private val selectedStr: MutableState<String>,
    private val monthStr: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The data is read again on each composition, so the grid shows whatever the loader holds
        // at that moment.
        val data = loader.data
        Column(Modifier.padding(16.dp)) {
            // Both month and selected must be non-null here, or the !! operator throws a
            // NullPointerException.
            MonthGrid(month!!, selected!!, data) { d -> 
                selectedStr.value = d.toString()
                // A day tapped from a neighbouring month switches monthStr to that month. A day
                // inside the shown month leaves monthStr unchanged.
                if (YearMonth.from(d) != month) monthStr.value = YearMonth.from(d).toString()
            }
            Row(Modifier.padding(start = 4.dp, top = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Legend(sageDeep, "Compromisso")
                Legend(lavDeep, "Escala")
                Legend(coralDeep, "Você escalado")
            }
            Spacer(Modifier.height(10.dp))
            // The heading uses the selected value given at construction, not the tapped day, until
            // the item is rebuilt.
            SectionTitle(fmtDateLong(selected.toString()))
        }
    }
}

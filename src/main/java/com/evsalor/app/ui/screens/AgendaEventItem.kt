/*
 * Renders one event from the list by position as a padded row. Tapping the row navigates to that
 * event's detail through EventNavigateAction.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evsalor.app.data.Event

// Linha de um evento da lista; ao tocar abre o detalhe do evento
class AgendaEventItem(
    private val items: List<Event>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val e = items[index]
        Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
            // A new action is built on each composition and captures nav and this event.
            EventRow(e, false, EventNavigateAction(nav, e))
        }
    }
}

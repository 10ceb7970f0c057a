/*
 * Navigates to one event's detail route when invoked.
 */
package com.evsalor.app.ui.screens

import androidx.navigation.NavController

import com.evsalor.app.data.Event

class EventNavigateAction(
    private val nav: NavController,
    private val e: Event
) : Function0<Unit> {
    override fun invoke() {
        // The route is the event id after "event/".
        nav.navigate("event/${e.id}")
    }
}

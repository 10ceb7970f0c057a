/*
 * Shows the calendar loader's state as a single list item by passing it to LoaderContent.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsalor.app.data.CalendarData
import com.evsalor.app.ui.components.LoaderContent
import com.evsalor.app.ui.components.Loader

class AgendaLoaderItem(
    private val loader: Loader<CalendarData>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The content block is empty.
        LoaderContent(loader) { }
    }
}

/*
 * Composable list entry that renders the conversation-list loader through LoaderContent and passes
 * an empty content lambda.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.LoaderContent

internal class LoaderItem(
    private val loader: Loader<List<com.evsalor.app.data.Conversation>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LoaderContent(loader) { }
    }
}

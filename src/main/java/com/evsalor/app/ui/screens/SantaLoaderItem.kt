/*
 * Composable lazy-list item that hands the santa list loader to LoaderContent, with a Text as its
 * content lambda.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evsalor.app.data.Santa
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.LoaderContent

// Lazy list item that shows the loading state of the santa list
internal class SantaLoaderItem(private val loader: Loader<List<Santa>>) {
    /**
     * The scope parameter is not used in the body.
     */
    @Composable operator fun invoke(scope: LazyItemScope): Unit = LoaderContent(loader) {
        Text("Nenhum amigo secreto existe ainda.\nVá em 🏠 Início para criar um.", fontSize = 12.sp)
    }
}

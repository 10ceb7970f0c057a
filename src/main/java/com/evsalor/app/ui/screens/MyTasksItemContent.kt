/*
 * Draws the task at index in items inside a padded row; a tap posts the inverted done flag through
 * run, and once the reply decodes, loader.data becomes list with only that task's myDone flipped.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsalor.app.data.Api
import com.evsalor.app.data.Task
import com.evsalor.app.data.body
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.Runner

import kotlinx.serialization.decodeFromString

class MyTasksItemContent(
    private val items: List<Task>,
    private val run: Runner,
    private val loader: Loader<List<Task>>,
    private val list: List<Task>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val task = items[index]
                Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
                    TaskRow(task) {
                        // A message is passed only when the task changes from not done to done;
                        // undoing it passes null.
                        run.run(if (!task.myDone) "Tarefa concluída ✔" else null) {
                            val response = Api.raw("POST", "/api/tasks/${task.id}/done", body("done" to !task.myDone))
                            // A malformed reply throws here, so the local list stays unchanged.
                            Api.json.decodeFromString<Map<String, Boolean>>(response)
                            loader.data = list.map { if (it.id == task.id) it.copy(myDone = !task.myDone) else it }
                        }
                    }
                }
            }
}

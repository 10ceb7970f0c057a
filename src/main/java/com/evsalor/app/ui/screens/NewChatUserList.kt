/*
 * Renders a scrollable list of directory users in which each row can be selected or deselected.
 * The search text and the selected ids are state objects owned by the caller. Reading
 * `query.value` during composition redraws the list as the text changes. Each toggle changes the
 * snapshot list `selected`, which redraws the rows so that `isOn`, the icon and the tint pick up
 * the new selection. Each family appears as a header item followed by its member rows.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsalor.app.data.DirUser
import com.evsalor.app.ui.components.Avatar
import com.evsalor.app.ui.theme.Line as line
import com.evsalor.app.ui.theme.SageDeep as sageDeep

// Filters the directory by the search query (leaving out the current user),
// groups it by family and lets each row toggle its id in the selection.
internal class NewChatUserList(
    private val me: Int?,
    private val query: MutableState<String>,
    private val selected: SnapshotStateList<Int>,
) {
    @Composable
    operator fun invoke(
        users: List<DirUser>,
    ) {
        // After trimming, a whitespace-only query becomes empty, and `contains("")` is true for
        // every name, so every user except `me` is shown.
        val searchTerm = query.value.trim()
        // When `me` is null nobody is excluded. With `me = 7` and the query "an", user 7 "Ana" is
        // dropped but user 3 "Joana" is kept.
        val filtered = users.filter { user ->
            (me == null || user.id != me) &&
                user.name.contains(searchTerm, ignoreCase = true)
        }
        // All blank family names fall into the single fallback group, so users without a family
        // share one header.
        val grouped = filtered.groupBy { it.familyName.ifBlank { "Sem família" } }
        LazyColumn(
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // The sorted map orders the headers by natural String order, which puts uppercase
            // names before lowercase ones. Lazy item keys must be unique, so user ids must not
            // repeat within the filtered list.
            grouped.toSortedMap().forEach { (familyName, members) ->
                item(key = "h$familyName") { SmallLabelRow(familyName) }
                items(members, key = { it.id }) { user ->
                    val isOn = selected.contains(user.id)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Because `isOn` was read for this composition, a tap removes an
                                // id that is present and adds one that is absent, so the list
                                // never holds duplicate ids.
                                if (isOn) selected.remove(user.id) else selected.add(user.id)
                            }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(
                            user.name,
                            user.id,
                            44.dp,
                            user.online,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            user.name,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Icon(
                            imageVector = if (isOn) {
                                Icons.Rounded.CheckCircle
                            } else {
                                Icons.Rounded.RadioButtonUnchecked
                            },
                            contentDescription = null,
                            tint = if (isOn) sageDeep else line,
                        )
                    }
                }
            }
        }
    }
}

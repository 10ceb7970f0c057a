/*
 * Renders one row of a lazy list of Santa entries by wrapping a SantaCard in padding. The card's
 * callbacks are action objects built from a shared runner, loader and revealed map. The revealed
 * map is passed to the reveal and hide actions, and the card reads a friend for this row from it.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsalor.app.data.Santa
import com.evsalor.app.data.SantaFriend
import com.evsalor.app.ui.components.Loader
import com.evsalor.app.ui.components.Runner

/**
 * One instance can serve every row, since rows differ only by the index passed to invoke.
 */
internal class SantaScreenItem(
    private val items: List<Santa>,
    private val revealed: SnapshotStateMap<Int, SantaFriend>,
    private val runner: Runner,
    private val loader: Loader<List<Santa>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException unless i is within items, so the caller's item count
        // must match items.size.
        val s = items[i]
        // The remember keys keep each action instance across recompositions until a key changes,
        // so SantaCard receives the same callback object while runner, loader and s stay equal.
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            // friend is null until s.id has an entry in revealed; reading the snapshot map
            // recomposes this row when that entry changes.
            SantaCard(
                santa = s,
                friend = revealed[s.id],
                busy = runner.busy,
                onJoin = remember(runner, loader, s) { SantaJoinAction(runner, loader, s) },
                onLeave = remember(runner, loader, s) { SantaLeaveAction(runner, loader, s) },
                onReveal = remember(runner, s) { SantaRevealAction(runner, revealed, s) },
                onHide = remember(s) { SantaHideAction(revealed, s) },
            )
        }
    }
}

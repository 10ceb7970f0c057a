/*
 * Callable that drops one santa's entry from the shared revealed map, keyed by santa id.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evsalor.app.data.Santa
import com.evsalor.app.data.SantaFriend

internal class SantaHideAction(private val revealed: SnapshotStateMap<Int, SantaFriend>,private val santa: Santa):() -> Unit{override fun invoke(){

                            // Removing an id that is not present leaves the map unchanged.
                            revealed.remove(santa.id)
                        }}

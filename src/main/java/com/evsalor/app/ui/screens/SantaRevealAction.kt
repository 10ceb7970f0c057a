/*
 * Callable that, inside runner.run, GETs the my-friend endpoint for one santa and stores the
 * decoded SantaFriend in the shared revealed map under that santa's id.
 */
package com.evsalor.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evsalor.app.data.Api
import com.evsalor.app.data.Santa
import com.evsalor.app.data.SantaFriend
import com.evsalor.app.ui.components.Runner
import kotlinx.serialization.decodeFromString

internal class SantaRevealAction(private val runner: Runner,private val revealed: SnapshotStateMap<Int, SantaFriend>,private val santa: Santa):() -> Unit{override fun invoke(){

                            runner.run {
                                // Assigning overwrites any earlier entry for the same id, and
                                // SantaHideAction removes it again.
                                revealed[santa.id] = Api.json.decodeFromString<SantaFriend>(
                                    Api.raw("GET", "/api/santas/${santa.id}/my-friend", null))
                            }}}

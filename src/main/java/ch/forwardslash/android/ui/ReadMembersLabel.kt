/*
 * Shows the row label for reading the original membership of a held saved-list command.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.SavedListHeldCommand

private class ReadMembersLabel(private val held: SavedListHeldCommand) {
    @Composable
    fun RowScope.Content() {
                                                        // held must be the Members variant; any other
                                                        // variant throws ClassCastException here.
                                                        Text("Read original membership · ${(held as SavedListHeldCommand.Members).command.list.label}")
    }
}

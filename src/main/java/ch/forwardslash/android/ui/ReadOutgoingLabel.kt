/*
 * Shows the row label for reading the original list of a held outgoing saved-list command.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.SavedListHeldCommand

private class ReadOutgoingLabel(private val held: SavedListHeldCommand) {
    @Composable
    fun RowScope.Content() {
                                                        // held must be the Outgoing variant; any other
                                                        // variant throws ClassCastException here.
                                                        Text("Read original list · ${(held as SavedListHeldCommand.Outgoing).command.list.label}")
    }
}

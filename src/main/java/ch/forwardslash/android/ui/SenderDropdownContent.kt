/*
 * Builds a dropdown of fixed sender names; picking one writes the name, closes the menu and renews
 * the idempotency key through three MutableState holders shared with the caller.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.UUID

/**
 * The states are passed in rather than created here, so the caller observes and recomposes on
 * every write.
 */
private class SenderDropdownContent(
    private val sender: MutableState<String>,
    private val senderExpanded: MutableState<Boolean>,
    private val idempotencyKey: MutableState<String>,
) {

    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Items appear in list order, alice then bob.
        listOf("alice", "bob").forEach { s ->
            DropdownMenuItem(
                text = { Text(s) },
                onClick = remember(sender, s) {
                    {
                        sender.value = s
                        // The menu stays closed until the caller sets this back to true.
                        senderExpanded.value = false
                        // A new sender starts a new request, so it gets a fresh key
                        idempotencyKey.value = UUID.randomUUID().toString()
                    }
                },
            )
        }
    }

}

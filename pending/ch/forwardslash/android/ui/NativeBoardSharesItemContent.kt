/*
 * Builds the share form for one board and turns its inputs into a reviewed invitation. Email,
 * permission and expiry live in MutableState holders passed in by the caller. Each control's
 * enabled flag and each edit callback call idle with the shared state, gate, presentation and
 * mounted flag, so input is accepted only while idle returns true. Submitting captures a command
 * from the snapshot and the entered values, then passes it to stage with the confirmation holder.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.NativeBoardShareSnapshot
import ch.forwardslash.android.data.captureNativeBoardShare

internal class NativeBoardSharesItemContent(
    private val actual: NativeBoardShareSnapshot,
    private val renderGate: NativeBoardShareRenderGate,
    private val render: NativeBoardSharePresentation,
    private val state: NativeBoardSharesState,
    private val emailDelegate: MutableState<String>,
    private val mountedDelegate: MutableState<Boolean>,
    private val permissionDelegate: MutableState<String>,
    private val ttlDelegate: MutableState<String>,
    private val confirmationDelegate: MutableState<NativeBoardShareReview?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      // The form appears only when the board's privacy is exactly "private"; a null board also
      // takes the else branch.
      if (actual.source.board?.privacy == "private") {
        val email = emailDelegate.value;
        val emailEnabled = idle(state, renderGate, render, mountedDelegate);
        // The enabled flag is read at composition, and idle is checked again inside the callback,
        // because the state may change between drawing and typing.
        OutlinedTextField(email, {
          if (idle(state, renderGate, render, mountedDelegate)) {
            // Caps the stored email at 320 characters, so a longer paste is cut off rather than
            // rejected.
            emailDelegate.value = it.take(320)
          }
        }, modifier = Modifier.fillMaxWidth(), enabled = emailEnabled, singleLine = true, label = {
          Text("Email")
        });
        Row {
          TextButton(
            onClick = {
          if (idle(state, renderGate, render, mountedDelegate)) {
            // The permission is kept as a short code, "r" or "rw", and each button shows a check
            // mark when its code is the current value.
            permissionDelegate.value = "r"
          }
        },
            enabled = idle(state, renderGate, render, mountedDelegate)
          ) {
            Text(if (permissionDelegate.value == "r") "✓ read" else "read")
          };
          TextButton(
            onClick = {
          if (idle(state, renderGate, render, mountedDelegate)) {
            permissionDelegate.value = "rw"
          }
        },
            enabled = idle(state, renderGate, render, mountedDelegate)
          ) {
            Text(if (permissionDelegate.value == "rw") "✓ read + write" else "read + write")
          };
        };
        // The expiry is held as text, so it can be blank or hold up to three digits, for example
        // "12a5" becomes "125".
        val ttl = ttlDelegate.value;
        val ttlEnabled = idle(state, renderGate, render, mountedDelegate);
        OutlinedTextField(ttl, {
          // Keep digits only, at most three of them
          if (idle(state, renderGate, render, mountedDelegate)) {
            ttlDelegate.value = it.filter({ it.isDigit() }).take(3)
          }
        }, enabled = ttlEnabled, singleLine = true, label = {
          Text("1 to 365 days")
        });
        // This is captured once per composition for the enabled flag, while the click handler
        // calls idle again.
        val first = idle(state, renderGate, render, mountedDelegate);
        TextButton(
          onClick = {
          if (idle(state, renderGate, render, mountedDelegate)) {
            // A blank expiry makes toIntOrNull return null and requireNotNull throw. runCatching
            // turns that, or any exception from captureNativeBoardShare, into a null command.
            val command = runCatching {
              captureNativeBoardShare(actual, emailDelegate.value, permissionDelegate.value, requireNotNull(ttlDelegate.value.toIntOrNull()))
            }.getOrNull()
            if (command == null) {
              // On failure only the error text is set, and nothing is staged.
              state.error = "Review a valid email, access and 1\u2013365 day expiry."
            } else {
              stage(state, renderGate, render, mountedDelegate, confirmationDelegate, command)
            }
          }
        },
          enabled = first
        ) {
          Text("Review invitation")
        };
      } else {
        Text("New email sharing is available only for private Boards. Existing shares may be reviewed or revoked.");
      }
    }
}

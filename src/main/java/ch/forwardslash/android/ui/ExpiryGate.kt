/*
 * Calls the expiry state's current callback only when gate returns true.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.State

internal suspend fun expireIfGated(gate: () -> Boolean, expiry: State<() -> Unit>) {
    if (gate()) expiry.value()
}

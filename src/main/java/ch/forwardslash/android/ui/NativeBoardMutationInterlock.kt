/*
 * Lets one owner at a time, compared by identity, hold a shared lock for board mutations, with a
 * label naming what holds it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NativeBoardMutationInterlock {
    private var owner by mutableStateOf<Any?>(null)
    var label by mutableStateOf<String?>(null)
        private set
    val held get() = owner != null

    fun acquire(candidate: Any, description: String): Boolean {
        // Re-acquiring by the current owner succeeds and keeps the first label.
        if (owner != null) return owner === candidate
        owner = candidate
        label = description
        return true
    }

    fun other(candidate: Any) = owner != null && owner !== candidate

    fun release(candidate: Any) {
        if (owner === candidate) {
            owner = null
            label = null
        }
    }
}

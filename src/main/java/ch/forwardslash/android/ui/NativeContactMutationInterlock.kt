/*
 * Provides a single-owner lock shared across state objects, compared by reference identity and
 * held in Compose state so readers recompose on change. It also provides two small gating helpers
 * for parent writes.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NativeContactMutationInterlock {
    private var owner by mutableStateOf<Any?>(null)
    var label by mutableStateOf<String?>(null)
        private set

    fun acquire(candidate: Any, description: String): Boolean {
        // Re-acquiring by the current owner returns true without changing the label.
        if (owner !== null) return owner === candidate
        owner = candidate
        label = description
        return true
    }

    fun other(candidate: Any): Boolean = owner !== null && owner !== candidate

    fun release(candidate: Any) {
        if (owner === candidate) {
            owner = null
            label = null
        }
    }
}

fun <T> dispatchNativeContactParentWrite(
    allowed: () -> Boolean,
    request: () -> T,
): T? = if (allowed()) request() else null

fun currentNativeContactParentMutation(
    instance: Long,
    captured: Long,
    open: Boolean,
    allowed: Boolean,
): Boolean = open && instance == captured && allowed

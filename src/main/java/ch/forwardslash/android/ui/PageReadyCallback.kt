/*
 * Turns the result of a WebView script into a Boolean for a suspended coroutine.
 */
package ch.forwardslash.android.ui

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Resumes [done] with whether the evaluated script returned `"true"`. */
internal class PageReadyCallback(private val done: CancellableContinuation<Boolean>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // The isActive check skips a cancelled or already resumed continuation, which cannot be
        // resumed; any result but the exact string "true", null included, gives false.
        if (done.isActive) done.resume(value == "true")
    }
}

/*
 * Tears down the calendar screen's effect when it leaves composition. It first detaches the
 * lifecycle observer from its owner. It then passes the screen state and the seven editor-related
 * state holders to hideCalendarEditor.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CalendarScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeCalendarState,
    private val review: MutableState<*>,
    private val releaseReview: MutableState<*>,
    private val editorRevision: MutableState<*>,
    private val creating: MutableState<*>,
    private val editor: MutableState<*>,
    private val cancelling: MutableState<*>,
    private val preview: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it receives no more lifecycle events while
        // hideCalendarEditor runs.
        owner.lifecycle.removeObserver(observer)
        hideCalendarEditor(
            state,
            review,
            releaseReview,
            editorRevision,
            creating,
            editor,
            cancelling,
            preview,
        )
    }
}

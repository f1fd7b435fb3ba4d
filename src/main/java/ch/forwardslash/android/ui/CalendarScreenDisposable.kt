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
import ch.forwardslash.android.data.CalendarEvent
import ch.forwardslash.android.data.NativeCalendarDetail
import ch.forwardslash.android.data.NativeCalendarEvidence
import ch.forwardslash.android.data.NativeCalendarReview

class CalendarScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeCalendarState,
    private val review: MutableState<NativeCalendarReview?>,
    private val releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    private val editorRevision: MutableState<Long>,
    private val creating: MutableState<Boolean>,
    private val editor: MutableState<NativeCalendarDetail?>,
    private val cancelling: MutableState<NativeCalendarDetail?>,
    private val preview: MutableState<CalendarEvent?>,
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

/*
 * Tears down a board task lifecycle effect when it leaves composition. It first removes the
 * lifecycle observer, so no further events reach state. It then advances generation and marks
 * state as neither visible nor fresh. Finally it clears the review, the pending release pair and
 * the editor through the shared delegates.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot

    /** Stops observing the lifecycle, invalidates in-flight work and clears review, release and editor state. */
    internal class NativeBoardTaskLifecycleDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
        private val state: NativeBoardTaskLifecycleState,
        private val reviewDelegate: MutableState<NativeBoardTaskLifecycleReview?>,
        private val releaseDelegate: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
        private val editorRevisionDelegate: MutableState<Long>,
        private val editorOpenDelegate: MutableState<Boolean>,
    ) : DisposableEffectResult {

        override fun dispose() {
            owner.lifecycle.removeObserver(observer)
            // After this, any generation value captured before disposal no longer equals the
            // current one.
            state.generation += 1
            state.visible = false
            state.fresh = false
            setReview(reviewDelegate, null)
            setRelease(releaseDelegate, null)
            closeEditor(
                editorRevisionDelegate,
                editorOpenDelegate,
            )
        }
    }

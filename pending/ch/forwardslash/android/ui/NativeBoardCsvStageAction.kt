/*
 * Wraps the board CSV staging call in a no-argument function object, so it can be passed wherever
 * a () -> Unit callback is expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview

internal class NativeBoardCsvStageAction(
    private val state: NativeBoardCsvState,
    private val boardId: String,
    private val renderGate: NativeBoardCsvRenderGate,
    private val render: NativeBoardCsvPresentation,
    private val mounted: MutableState<Boolean>,
    private val fileTicket: MutableState<NativeBoardCsvFileTicket?>,
    private val workspaceId: String,
    private val confirmation: MutableState<NativeBoardCsvReview?>,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same captured state holders, so each invocation works from
        // whatever those holders contain at that moment.
        nativeBoardCsvStage(
            state, boardId, renderGate, render, mounted, fileTicket, workspaceId, confirmation,
        )
    }
}

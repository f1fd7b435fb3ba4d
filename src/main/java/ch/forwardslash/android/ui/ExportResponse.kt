/*
 * Runs the board CSV export only if isCurrent, given the saved stamp and access values, the screen
 * state and the mount flag, passes. Otherwise it returns null without calling the API.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvResponse
import ch.forwardslash.android.data.NativeTaskBoard

// Skips the export when the screen is no longer showing the request that started it.
internal suspend fun exportResponse(
    stamp: Long,
    access: Long,
    api: ForwardslashApi,
    board: NativeTaskBoard,
    includeCompleted: Boolean,
    includeTodo: Boolean,
    state: NativeBoardCsvState,
    mounted: MutableState<Boolean>,
): NativeBoardCsvResponse? =
    if (isCurrent(state, mounted, stamp, access)) {
        // The board is sent by its publicId, and both include flags go to the API unchanged.
        api.exportNativeBoardCsv(board.publicId, includeCompleted, includeTodo)
    } else {
        // Null means the check failed and no request was sent.
        null
    }

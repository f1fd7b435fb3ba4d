/*
 * Suspend block that resets the screen's presentation state by handing its seven holders to
 * clearPresentations.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpReview
import kotlinx.coroutines.CoroutineScope

/**
 * Implements suspend CoroutineScope.() -> Unit, so an instance can be passed wherever a
 * launch-style or effect block is expected.
 */
internal class McpConnectionScreenClearEffect(
    private val review: MutableState<NativeMcpReview?>,
    private val release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    private val removal: MutableState<String?>,
    private val editorInstance: MutableState<Long>,
    private val selectedTool: MutableState<McpTool?>,
    private val result: MutableState<String?>,
    private val token: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scopeValue is ignored, and clearPresentations runs in whichever coroutine calls
     * invoke.
     */
    override suspend fun invoke(scopeValue: CoroutineScope) =
        clearPresentations(
            review,
            release,
            removal,
            editorInstance,
            selectedTool,
            result,
            token,
        )
}

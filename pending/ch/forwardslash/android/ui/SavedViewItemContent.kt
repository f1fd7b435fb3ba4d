/*
 * Renders one saved-view row of a lazy list. The definition at the given index is wrapped in an
 * FsCard and passed to SavedViewCardContent, together with the state, confirmation holder,
 * API, coroutine scope and callbacks captured at construction. Every row built by one instance
 * shares these values, so new values need a new instance.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedViewWriteReview
import kotlinx.coroutines.CoroutineScope

private class SavedViewItemContent(
    private val items: List<NativeSavedViewDefinition>,
    private val idle: Boolean,
    private val onOpenList: (String) -> Unit,
    private val state: SavedViewDefinitionState,
    private val enabled: Boolean,
    private val workspaceId: String,
    private val confirmation: MutableState<SavedViewWriteReview?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws here.
        val definition = items[index]
        FsCard {
            SavedViewCardContent(
                view = definition,
                idle = idle,
                onOpenList = onOpenList,
                state = state,
                enabled = enabled,
                workspaceId = workspaceId,
                confirmationDelegate = confirmation,
                scope = this@SavedViewItemContent.scope,
                api = api,
                onSessionExpired = onSessionExpired
            )
        }
    }
}

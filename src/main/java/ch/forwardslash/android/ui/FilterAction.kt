/*
 * Callback that stores everything beginFilter needs and forwards it on each invocation, passing
 * the view last.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import kotlinx.coroutines.CoroutineScope

internal class FilterAction(
    private val view: NativeSavedViewDefinition,
    private val state: SavedViewDefinitionState,
    private val scope: CoroutineScope,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val api: ForwardslashApi,
) : () -> Unit {
    override fun invoke() {
        // The argument order here differs from the constructor's order, so any change to
        // beginFilter's parameters needs this call reordered to match.
        beginFilter(state, scope, onSessionExpired, workspaceId, api, view)
    }
}

/*
 * Zero-argument callback that forwards the saved view's id to onOpenList, doing nothing while idle
 * is false.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class OpenSavedViewAction(
    private val idle: Boolean,
    private val onOpenList: (String) -> Unit,
    private val view: NativeSavedViewDefinition,
) : () -> Unit {
    override fun invoke() {
        if (idle) onOpenList(view.id)
    }
}

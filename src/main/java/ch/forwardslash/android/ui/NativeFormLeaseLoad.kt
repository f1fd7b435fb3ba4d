/*
 * Loads the form read for the command's source detail id by delegating to the workspace, passing
 * the currency check and review flag through unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation

internal suspend fun nativeFormLeaseLoad(
    forms: NativeFormWorkspace,
    presentation: NativePagePresentation,
    original: NativeFormCommand,
    current: () -> Boolean,
    review: Boolean,
): NativeFormRead? = forms.load(presentation, original.source.detail.id, current, review)

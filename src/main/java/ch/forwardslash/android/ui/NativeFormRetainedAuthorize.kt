/*
 * Forwards authorization of the presentation to the workspace, using the given currency check, and
 * returns nothing itself.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation

internal suspend fun nativeFormRetainedAuthorize(
    forms: NativeFormWorkspace,
    presentation: NativePagePresentation,
    current: () -> Boolean,
) {
    forms.authorize(presentation, current)
}

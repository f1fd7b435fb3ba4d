/*
 * Asks api.nativePageWorkspace.validate to check one selected document candidate for the
 * presentation and returns the PageDocumentValidation it produces.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageDocumentCandidate
import ch.forwardslash.android.data.PageDocumentValidation

/**
 * Nothing happens here beyond delegation, and current is handed to validate as is.
 */
suspend fun pageDocumentsPanelValidateResult(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    selected: PageDocumentCandidate,
    current: () -> Boolean
): PageDocumentValidation? = api.nativePageWorkspace.validate(presentation, selected, current)

/*
 * Reads a page document candidate from a content URI, or returns null.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import ch.forwardslash.android.data.PageDocumentCandidate
import ch.forwardslash.android.data.readPageDocument

internal suspend fun readChosenDocument(
    context: Context,
    uri: Uri,
    current: () -> Boolean,
): PageDocumentCandidate? {
    // A stale request returns before any stream is opened.
    if (!current()) return null
    // Any failure, including a missing stream or a read error, becomes null.
    return runCatching {
        requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
            readPageDocument(input, current)
        }
    }.getOrNull()
}

/*
 * Parses a board CSV from a content URI and returns a Result that holds any failure instead of
 * throwing it.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import ch.forwardslash.android.data.NativeBoardCsv
import ch.forwardslash.android.data.readNativeBoardCsvFile

internal fun readNativeBoardCsvResult(context: Context, uri: Uri): Result<NativeBoardCsv> =
    runCatching {
        // A null stream from the resolver is turned into an exception, so it also ends up in the
        // failed Result.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Required value was null.")
        input.use(::readNativeBoardCsvFile)
    }

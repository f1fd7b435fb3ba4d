/*
 * Writes a ticket's CSV text to a content URI as UTF-8, but only while the screen check passes and
 * the ticket is still the one in fileTicket. The Boolean result reports whether the write
 * happened.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import kotlin.text.Charsets

internal fun saveNativeBoardCsv(
    stamp: Long,
    access: Long,
    ticket: NativeBoardCsvFileTicket,
    state: NativeBoardCsvState,
    mounted: MutableState<Boolean>,
    fileTicket: MutableState<NativeBoardCsvFileTicket?>,
    context: Context,
    uri: Uri,
): Boolean {
    // The ticket is compared with equality, so an equal ticket object counts as still current.
    if (!isCurrent(state, mounted, stamp, access) || fileTicket.value != ticket) {
        return false
    }
    // Any exception from opening or writing, including a null stream, gives false instead of
    // propagating.
    return runCatching {
        val output = context.contentResolver.openOutputStream(uri)
            ?: throw IllegalArgumentException("Required value was null.")
        output.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(ticket.csv) }
    }.isSuccess
}

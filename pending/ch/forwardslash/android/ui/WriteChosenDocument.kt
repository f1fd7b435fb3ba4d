/*
 * Writes a chosen ticket's export JSON to a content URI, but only while the caller, chooser ticket
 * and chooser session all still match this request.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativePageDocumentFileTicket
import ch.forwardslash.android.data.writeNativePageDocument

internal suspend fun writeChosenDocument(
    current: () -> Boolean,
    ticket: NativePageDocumentFileTicket,
    context: Context,
    uri: Uri,
    chooser: MutableState<NativePageDocumentFileTicket?>,
    chooserSession: MutableState<(() -> Boolean)?>,
) {
    // Only write while this chooser request is still the active one.
    check(current() && chooser.value == ticket && chooserSession.value?.invoke() == true)
    // requireNotNull throws if the resolver gives no stream, and use closes the stream even when
    // writing throws.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
        writeNativePageDocument(
            output,
            ticket.exportJson,
            {
                // The same three-part test is passed as a lambda, so it can be re-evaluated after
                // the stream is open, not only at the check above.
                current() &&
                    chooser.value == ticket &&
                    chooserSession.value?.invoke() == true
            },
        )
    }
}

/*
 * Draws one inbox sender row of a lazy list: invoke looks up the sender at the given index and
 * shows SenderCardContent inside an FsCard. The MutableState holders are passed through unchanged,
 * so all rows share one busy flag, pending JSON, inbound loading and error state, inbound load
 * state, confirmation, create-name and ignore-reason text, and attaching flag. A value typed or
 * set from one card is therefore seen by every other card.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.InboxPotentialSender
import ch.forwardslash.android.data.InboxPotentialCommand

internal class SenderItemContent(
    val items: List<InboxPotentialSender>,
    val canWrite: Boolean,
    val busy: MutableState<Boolean>,
    val pendingJson: MutableState<String?>,
    val inboundLoading: MutableState<Boolean>,
    val inboundError: MutableState<String?>,
    val inbound: MutableState<List<InboxPotentialSender>?>,
    val confirmation: MutableState<InboxPotentialCommand?>,
    val createName: MutableState<String>,
    val ignoreReason: MutableState<String>,
    val attaching: MutableState<InboxPotentialSender?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val sender = items[index]
        FsCard {
            SenderCardContent(
                sender = sender,
                canWrite = canWrite,
                busy = busy,
                pendingJson = pendingJson,
                inboundLoading = inboundLoading,
                inboundError = inboundError,
                inbound = inbound,
                confirmation = confirmation,
                createName = createName,
                ignoreReason = ignoreReason,
                attaching = attaching,
            )(this)
        }
    }
}

/*
 * Draws one provider contact row of a lazy list: invoke looks up the contact at the given index
 * and shows ProviderCardContent inside an FsCard. The MutableState holders are passed through
 * unchanged, so every row shares the same busy flag, pending JSON, provider loading and error
 * state, provider options and confirmation, and a change made from one card is seen by all the
 * others.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ProviderPotentialContact
import ch.forwardslash.android.data.InboxPotentialCommand

internal class ProviderItemContent(
    val items: List<ProviderPotentialContact>,
    val canWrite: Boolean,
    val onOpenContact: (String) -> Unit,
    val busy: MutableState<Boolean>,
    val pendingJson: MutableState<String?>,
    val providerLoading: MutableState<Boolean>,
    val providerError: MutableState<String?>,
    val providers: MutableState<List<ProviderPotentialContact>?>,
    val confirmation: MutableState<InboxPotentialCommand?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val contact = items[index]
        FsCard {
            ProviderCandidateCard(
                value = contact,
                canWrite = canWrite,
                onOpenContact = onOpenContact,
                busy = busy,
                pendingJson = pendingJson,
                providerLoading = providerLoading,
                providerError = providerError,
                providers = providers,
                confirmation = confirmation,
            )(this)
        }
    }
}

/*
 * Decides what a guest dialer load does from the manage rights. With them, every state holder and
 * the API go straight to guestDialerPanelLoad. Without them, the fresh flag, access and receipt
 * are reset. The receipt state is touched only in the reset branch, because the panel load is
 * never given it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerReceipt
import kotlinx.coroutines.CoroutineScope

internal suspend fun guestDialerLoadEffect(
    canManage: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    workspaceId: String,
    access: MutableState<GuestDialerAccess?>,
    listId: MutableState<String>,
    receipt: MutableState<GuestDialerReceipt?>,
) {
    // canManage is checked here and also forwarded, so the panel load always receives true from
    // this path.
    if (canManage) {
        guestDialerPanelLoad(
            canManage = canManage,
            scope = scope,
            loading = loading,
            busy = busy,
            fresh = fresh,
            error = error,
            onSessionExpired = onSessionExpired,
            api = api,
            workspaceId = workspaceId,
            access = access,
            listId = listId,
        )
    } else {
        // Without manage rights, any previously loaded guest access is cleared.
        fresh.value = false
        access.value = null
        receipt.value = null
    }
}

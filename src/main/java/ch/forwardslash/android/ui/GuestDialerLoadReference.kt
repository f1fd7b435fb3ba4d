/*
 * Wraps the arguments of guestDialerPanelLoad in an object usable wherever a () -> Unit is
 * expected, so every later call repeats the same load against the same state holders. It holds no
 * receipt state, so unlike guestDialerLoadEffect it never clears a receipt.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import kotlinx.coroutines.CoroutineScope

internal class GuestDialerLoadReference(
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val fresh: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val workspaceId: String,
    private val access: MutableState<GuestDialerAccess?>,
    private val listId: MutableState<String>,
) : Function0<Unit> {

    /**
     * canManage is passed on unchanged and not checked here.
     */
    override fun invoke(): Unit =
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
}

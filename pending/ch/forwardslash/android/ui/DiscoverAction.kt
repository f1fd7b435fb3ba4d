/*
 * Wraps the discovery step as a no-argument function, so it can be handed to anything that expects
 * a plain click callback. Each call forwards every captured dependency and state holder to
 * PasswordMailboxConnectPanelDiscover.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailServerDraft

import kotlinx.coroutines.CoroutineScope

internal class DiscoverAction(
    private val enabled: Boolean,
    private val onBusyChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val unknownAddress: MutableState<String>,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val imap: MutableState<MailServerDraft>,
    private val smtp: MutableState<MailServerDraft>,
) : Function0<Unit> {
    /**
     * The arguments are positional and ordered differently from the constructor, so they must
     * follow the callee's parameter order. Because the same MutableState objects are passed on
     * every call, anything the discovery step writes appears in the caller's state.
     */
    override fun invoke() {
        PasswordMailboxConnectPanelDiscover(
            enabled,
            onBusyChanged,
            scope,
            busy,
            unknownAddress,
            email,
            error,
            notice,
            onSessionExpired,
            api,
            imap,
            smtp,
        )
    }
}

/*
 * Wraps changePassword as a function object with no arguments, so it can be passed directly as a
 * click handler. Each call forwards the same captured scope, api, field states, busy and loading
 * flags, error and notice states, and expiry callback.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val repeatPassword: MutableState<String>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
) : () -> Unit {
    override fun invoke() {
        changePassword(
            scope,
            busy,
            loading,
            currentPassword,
            newPassword,
            repeatPassword,
            error,
            notice,
            onSessionExpired,
            api
        )
    }
}

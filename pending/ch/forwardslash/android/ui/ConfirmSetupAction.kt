/*
 * Wraps one call to confirmSetup in a no-argument function object, binding thirteen values that
 * include the typed and pending confirmation codes and the recovery-code list.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.AccountTwoFactor
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

/**
 * Keeping the shared holders as fields lets one instance serve repeatedly, for example as a click
 * handler, while writes through them reach the composables that read them.
 */
private class ConfirmSetupAction(private val keys: Map<String, String>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val setupSecret: MutableState<String?>, private val confirmationCode: MutableState<String>, private val pendingConfirmationCode: MutableState<String?>, private val error: MutableState<String?>, private val onSessionExpired: () -> Unit, private val api: ForwardslashApi, private val recoveryCodes: MutableState<List<String>>, private val twoFactor: MutableState<AccountTwoFactor?>, private val notice: MutableState<String?>): Function0<Unit> {
    /**
     * Arguments go through in constructor order, so adding or reordering a parameter means
     * changing both lists together.
     */
    override fun invoke() { confirmSetup(keys, scope, busy, loading, setupSecret, confirmationCode, pendingConfirmationCode, error, onSessionExpired, api, recoveryCodes, twoFactor, notice) }
}

/*
 * Wraps one call to startSetup in a no-argument function object, so it can be passed to anything
 * that expects () -> Unit.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.AccountTwoFactor
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are kept as references, so writes made through them reach every composable
 * that reads the same holders.
 */
private class StartSetupAction(private val keys: Map<String, String>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val twoFactor: MutableState<AccountTwoFactor?>, private val setupSecret: MutableState<String?>, private val error: MutableState<String?>, private val notice: MutableState<String?>, private val onSessionExpired: () -> Unit, private val api: ForwardslashApi, private val confirmationCode: MutableState<String>): Function0<Unit> {
    /**
     * Each call passes the same stored references in constructor order; the object holds no other
     * state.
     */
    override fun invoke() { startSetup(keys, scope, busy, loading, twoFactor, setupSecret, error, notice, onSessionExpired, api, confirmationCode) }
}

/*
 * Packages a call to loadProviders as a no-argument function object, so the load can be handed
 * around as a plain callback. The scope and every state holder are fixed at construction, and each
 * invoke forwards them to loadProviders unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ProviderPotentialContact

import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the caller's state holders, not copies, so the loads write into the same
 * state the UI reads.
 */
private class LoadProvidersAction(
  private val scope: CoroutineScope,
  private val providerLoadingState: MutableState<Boolean>,
  private val providerErrorState: MutableState<String?>,
  private val onSessionExpired: () -> Unit,
  private val api: ForwardslashApi,
  private val providersState: MutableState<List<ProviderPotentialContact>>,
  private val pendingJsonState: MutableState<String?>,
  private val errorState: MutableState<String?>,
  private val noticeState: MutableState<String?>,
  private val confirmedContactState: MutableState<String?>,
  private val confirmedCompanyState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Arguments are forwarded in the order loadProviders declares them, and each call starts a new
    // load in the stored scope.
    loadProviders(
      scope,
      providerLoadingState,
      providerErrorState,
      onSessionExpired,
      api,
      providersState,
      pendingJsonState,
      errorState,
      noticeState,
      confirmedContactState,
      confirmedCompanyState,
    )
  }
}

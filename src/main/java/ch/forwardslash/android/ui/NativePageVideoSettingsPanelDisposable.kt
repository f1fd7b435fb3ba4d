/*
 * Registers the panel's dispose handler, which marks the panel unmounted and releases any staged
 * write lease through neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageWriteLease

internal fun DisposableEffectScope.NativePageVideoSettingsPanelDisposable(
    api: ForwardslashApi,
    mountedState: MutableState<Boolean>,
    stagedState: MutableState<NativePageWriteLease?>
) = onDispose { mountedState.value = false
// mountedState is cleared before the lease is released.
val orphan = stagedState.value
if(orphan != null) api.nativePageWrites.neverSent(orphan)
    }

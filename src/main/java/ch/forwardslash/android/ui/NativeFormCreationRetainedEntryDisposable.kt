/*
 * A Compose effect cleanup that, when disposed, sets entry[0] to false and then calls unlisten on
 * the write interlock with the same owner.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult

import ch.forwardslash.android.data.NativePageWriteInterlock

internal class NativeFormCreationRetainedEntryDisposable(
  private val entry: BooleanArray,
  private val writes: NativePageWriteInterlock,
  private val owner: Any,
) : DisposableEffectResult {
  override fun dispose() {
    entry[0] = false
    writes.unlisten(owner)
  }
}

/*
 * Renders the Close button for the booking settings panel. The button is disabled while busy is
 * true. A click closes the panel only when rendered(...) returns true for the rendered revision
 * and source and busy is still false at that moment. Before onClose runs, any held write lease is
 * handed to nativePageWrites.neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageWriteLease

@Composable
private fun NativePageBookingSettingsPanelButton(
  mounted: MutableState<Boolean>,
  draft: NativePageBookingDraft,
  latestActive: State<() -> Boolean>,
  api: ForwardslashApi,
  presentation: NativePagePresentation,
  access: Long?,
  surface: Long?,
  revision: MutableState<Long>,
  renderedRevision: Long,
  latestSource: State<() -> NativePageSlideSnapshot>,
  renderedSource: NativePageSlideSnapshot,
  busy: MutableState<Boolean>,
  command: NativePageWriteLease?,
  onClose: () -> Unit,
) {
  // Reading busy.value here makes the button recompose and re-enable when the flag changes.
  val enabled = !busy.value
  // Every parameter is a key, so the lambda is rebuilt whenever any captured value changes and
  // never acts on an outdated lease or revision.
  val onClick =
    remember(
      mounted,
      draft,
      latestActive,
      api,
      presentation,
      access,
      surface,
      revision,
      renderedRevision,
      latestSource,
      renderedSource,
      busy,
      command,
      onClose,
    ) {
      {
        val lease = command
        // busy is checked again at click time because enabled only reflects the last composition.
        if (
          rendered(
            renderedRevision,
            draft,
            renderedSource,
            api,
            presentation,
            access,
            surface,
            mounted,
            latestActive,
            revision,
            latestSource,
          ) &&
            !busy.value
        ) {
          // When command is null, nothing is released, but the panel still closes.
          lease?.let(api.nativePageWrites::neverSent)
          onClose()
        }
      }
    }
  return TextButton(onClick = onClick, enabled = enabled) { Text("Close") }
}

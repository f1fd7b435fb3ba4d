/*
 * Fetches booking choices for the draft on the IO dispatcher. The result is published only if
 * valid() still returns true once the fetch ends. The finally block clears busy only when
 * current(...) holds, and it runs even on failure or cancellation.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingChoice
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePagePresentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun LoadBookingChoices(
  valid: () -> Boolean,
  api: ForwardslashApi,
  presentation: NativePagePresentation,
  draft: NativePageBookingDraft,
  choices: MutableState<List<NativePageBookingChoice>?>,
  message: MutableState<String?>,
  access: Long?,
  surface: Long?,
  mounted: MutableState<Boolean>,
  latestActive: State<() -> Boolean>,
  busy: MutableState<Boolean>,
) {
  try {
    // The valid check is also passed to bookingChoices, so the fetch can consult it.
    val loaded = withContext(Dispatchers.IO) { api.nativePageWorkspace.bookingChoices(presentation, draft, valid) }
    if (valid()) {
      choices.value = loaded
      // A null result leaves choices null and sets an explanatory message.
      if (loaded == null) {
        message.value = "Meeting choices could not be verified. Retry the read; the saved value is retained."
      }
    }
  } finally {
    if (current(draft, api, presentation, access, surface, mounted, latestActive)) busy.value = false
  }
}

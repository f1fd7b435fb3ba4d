/*
 * A button that switches a form between published and unpublished. A click clears the confirmation
 * flag and any earlier error, and sets the publishing flag. It then sends the opposite of the
 * current published value to the API on the IO dispatcher. After the response, it reports a
 * success or error through the shared states and callbacks and clears the publishing flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class PublishButton(
  private val confirmPublish: MutableState<Boolean>,
  private val publishing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val scope: CoroutineScope,
  private val api: ForwardslashApi,
  private val formId: String,
  private val published: Boolean,
  private val onSessionExpired: () -> Unit,
  private val onChanged: () -> Unit,
) {
  @Composable
  fun Content() {
    // The handler is remembered against all its inputs, so a change to published or formId
    // rebuilds it and no stale value is sent.
    val onClick: () -> Unit = remember(
      confirmPublish, publishing, error, scope, api, formId, published, onSessionExpired, onChanged,
    ) {
      {
        confirmPublish.value = false
        publishing.value = true
        error.value = null
        scope.launch {
          val response =
            withContext(Dispatchers.IO) {
              // Each click makes a new random UUID string for the request.
              api.setFormPublished(formId, !published, UUID.randomUUID().toString())
            }
          // A 401 runs onSessionExpired but does not return early, so the error message below is
          // still set unless isSuccess is true.
          if (response.status == 401) onSessionExpired()
          if (response.isSuccess) onChanged()
          else error.value = response.message ?: "The form could not be updated."
          publishing.value = false
        }
      }
    }
    Button(onClick = onClick) { Text(if (published) "Unpublish" else "Publish") }
  }
}

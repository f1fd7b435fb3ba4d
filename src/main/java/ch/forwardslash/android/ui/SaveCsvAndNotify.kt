/*
 * Saves CSV through writeCsvFile, then reports the outcome to the UI by setting exactly one of two
 * message states.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun saveCsvAndNotify(
  context: Context,
  uri: Uri,
  csv: String,
  savedMessage: MutableState<String>,
  error: MutableState<String>,
) {
  if (writeCsvFile(context, uri, csv)) {
    savedMessage.value = "CSV file saved."
  } else {
    error.value = "The CSV file could not be saved."
  }
}

/*
 * Gathers the target settings panel's state in one mutable object: loaded targets, progress and
 * message flags, the editor's baseline and draft, and a pending write with its review. Callers
 * assign the fields directly, and nothing here checks that they agree with each other.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.CrmTarget
import ch.forwardslash.android.data.CrmTargetDraft
import ch.forwardslash.android.data.CrmTargets
import ch.forwardslash.android.data.TargetWriteCommand
import ch.forwardslash.android.data.TargetWriteReview

/** Loaded-panel state. [visibilityGeneration] and [visible] are plain fields, not observed by Compose. */
class TargetSettingsState {
  var visibilityGeneration = 0L
  var visible = false
  var data by mutableStateOf<CrmTargets?>(null)
  var fresh by mutableStateOf(false)
  var role by mutableStateOf<String?>(null)
  var loading by mutableStateOf(false)
  var busy by mutableStateOf(false)
  var error by mutableStateOf<String?>(null)
  var notice by mutableStateOf<String?>(null)
  var editorOpen by mutableStateOf(false)
  var baseline by mutableStateOf<CrmTarget?>(null)
  var draft by mutableStateOf<CrmTargetDraft?>(null)
  var conflict by mutableStateOf(false)
  /**
   * pending and reviewed both start null and are set separately, so a command and its review are
   * two independent values.
   */
  var pending by mutableStateOf<TargetWriteCommand?>(null)
  var reviewed by mutableStateOf<TargetWriteReview?>(null)
}

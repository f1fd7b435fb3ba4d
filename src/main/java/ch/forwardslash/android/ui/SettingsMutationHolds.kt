/*
 * Each settings area has its own nullable command slot in Compose state, so readers recompose when
 * a command is set or cleared to null.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.mutableStateOf
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.RetentionCommand
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.SafetyRegisterCommand

/** Pending mutation commands, one observable hold per settings surface. */
class SettingsMutationHolds {
  val safety = mutableStateOf<SafetyCapChange?>(null)
  val retention = mutableStateOf<RetentionCommand?>(null)
  val email = mutableStateOf<EmailSettingsCommand?>(null)
  /**
   * suppression and dnc share a command type but are separate slots, so setting one leaves the
   * other as it was.
   */
  val suppression = mutableStateOf<SafetyRegisterCommand?>(null)
  val dnc = mutableStateOf<SafetyRegisterCommand?>(null)
}

/*
 * Shows a text button in a lazy list that removes every pending editor belonging to one contact
 * from the shared channel state. The click handler is cached in the composition and rebuilt only
 * when the state instance or the contact id changes. The button is enabled by the same idle check
 * that the channel rows use.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearContactEditorsButton(
    private val state: NativeContactChannelState,
    private val contactId: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    sourceInformation(composer, "C130@12184L83,130@12145L165:NativeContactChannelsScreen.kt#a71vsw")
    if (changed and 0x11 != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            854641175,
            changed,
            -1,
            "ch.forwardslash.android.ui.NativeContactChannelsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeContactChannelsScreen.kt:130)"
        )
      }
      // Evaluated on every pass, so the enabled flag follows the state even when the cached
      // handler is reused.
      val enabled = `NativeContactChannelsScreen$idle`(state)
      composer.startReplaceGroup(1542000134)
      sourceInformation(composer, "CC(remember):NativeContactChannelsScreen.kt#9igjgp")
      // `or` keeps both checks running so each updates its own slot; the state is compared by
      // instance and the id by equality.
      val invalid = composer.changedInstance(state) or composer.changed(contactId)
      val remembered = composer.rememberedValue()
      // The handler builds a new map with filterValues and assigns it to state.editors: editors
      // for contacts a, b and a with contactId a leave only b's entry, and an empty map stays
      // empty.
      val onClick = (if (!invalid && remembered !== Composer.Companion.Empty) remembered else {
        // Drops every pending editor that belongs to this contact.
        val clearEditors = { state.editors = state.editors.filterValues { it.source.contactId != contactId } }
        // Once stored, this same lambda is returned on later passes until the state instance or
        // contact id changes.
        composer.updateRememberedValue(clearEditors)
        clearEditors
      }) as Function0<Unit>
      composer.endReplaceGroup()
      TextButton(
          onClick,
          null,
          enabled,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$NativeContactChannelsScreenKt`.`lambda-10`,
          composer,
          0x30000000,
          0x1fa
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

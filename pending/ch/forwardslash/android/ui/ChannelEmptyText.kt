/*
 * Shows a single line in a lazy list saying that no entries of the given kind are saved.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

/**
 * The kind string is inserted verbatim, so kind "emails" yields "No saved emails."; an empty kind
 * leaves only "No saved ."
 */
internal class ChannelEmptyText(
    private val kind: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    sourceInformation(composer, "C128@12019L23:NativeContactChannelsScreen.kt#a71vsw")
    // With change bits of 16 under mask 0x11 and a composer able to skip, the earlier text is
    // kept; any other value, such as 17, emits it again.
    if (changed and 0x11 != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1232434549,
            changed,
            -1,
            "ch.forwardslash.android.ui.NativeContactChannelsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeContactChannelsScreen.kt:128)"
        )
      }
      Text(
          "No saved $kind.",
          null,
          Color.Unspecified,
          null,
          TextUnit.Unspecified,
          null,
          null,
          null,
          TextUnit.Unspecified,
          null,
          null,
          TextUnit.Unspecified,
          0,
          false,
          0,
          0,
          null,
          null,
          composer,
          0,
          0,
          262142
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

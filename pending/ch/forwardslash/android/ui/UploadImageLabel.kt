/*
 * Draws the text of a toggle button from one shared Boolean: "Hide image upload" while it is true,
 * "Upload page image" while it is false. The state is read during composition, so when other code
 * flips it, this label recomposes with the other wording. Each call first tries to skip, then
 * opens a trace section if tracing runs, emits the Text and closes the section.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

internal class UploadImageLabel(
    private val assetsOpenDelegate: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(textButtonScope: RowScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C271@20787L66:PagesScreen.kt#a71vsw")
        // Skips the body when bit 4 of i is set, bit 0 is clear and the composer allows skipping,
        // keeping the earlier text. For example, i = 16 masks to 16 and may skip, while i = 17
        // masks to 17 and always redraws.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2002532286,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:271)",
            )
        }
        // Every argument after the text is taken from its default (see the mask).
        Text(
            text = if (assetsOpenDelegate.value) "Hide image upload" else "Upload page image",
            modifier = null,
            color = Color.Unspecified,
            autoSize = null,
            fontSize = TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = TextUnit.Unspecified,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
            onTextLayout = null,
            style = null,
            composer = composer,
            0,
            0,
            0x3fffe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

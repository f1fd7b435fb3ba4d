package ch.forwardslash.android.reports

import ch.forwardslash.android.drawer
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import org.robolectric.Shadows.shadowOf

/** Starts the app signed in with api and opens the drawer's entry. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openFromDrawer(api: ForwardslashApi, entry: String) = show { ForwardslashApp(api) }.also {
    waitForText("Today in Plain Workspace")
    settle()
    drawer(entry)
}

/**
 * Waits (at most ten seconds) until no indeterminate progress indicator shows: Targets draw their
 * progress as determinate bars, which DealsTestSupport's settle would wait out forever.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.settle() {
    val end = System.currentTimeMillis() + 10_000
    val busy = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(50)
        if (onAllNodes(busy).fetchSemanticsNodes().isEmpty()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting for no progress indicator" }
    }
}

/** The text field showing text (its label or its value), once the screen has settled. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(text: String): SemanticsNodeInteraction {
    settle()
    return onNode(hasSetTextAction() and hasText(text))
}

/** Presses the first enabled button labelled text (scrolled into view), once the screen has settled and shows one. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.press(text: String) {
    settle()
    waitForText(text)
    val button = onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0]
    // A button outside any scrolling column (a dialog's) has nothing to scroll.
    runCatching { button.performScrollTo() }
    // The scroll animates; a touch during the animation would only stop it.
    mainClock.advanceTimeBy(1_000)
    button.performClick()
}

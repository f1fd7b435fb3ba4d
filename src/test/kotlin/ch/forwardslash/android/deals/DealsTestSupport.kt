package ch.forwardslash.android.deals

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
import ch.forwardslash.android.waitFor

/**
 * Waits until no progress indicator shows. The screens' coroutines resume on the main looper, which
 * runs only while the test waits here, so a test settles before it touches the screen.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.settle() =
    waitFor("no progress indicator") { onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }

/** The text field showing text (its label or its value), once the screen has settled. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(text: String): SemanticsNodeInteraction {
    settle()
    return onNode(hasSetTextAction() and hasText(text))
}

/** Waits until the button labelled text can be pressed, then presses it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.press(text: String) {
    settle()
    waitFor("an enabled '$text'") { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0].performClick()
}


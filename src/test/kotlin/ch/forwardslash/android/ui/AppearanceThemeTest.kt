/*
 * Checks under Robolectric that the appearance settings screen loads a stored config, and that
 * saving a new theme both writes it to shared preferences and recolours the theme. The preferences
 * are seeded before composing, MaterialTheme's background is captured from inside the composition,
 * and the screen is driven by clicking text nodes before storage and colours are checked.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.parseAppearanceConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppearanceThemeTest {
    @Test fun savedThemePersistsAndRecoloursTheApp() = runUiThreadComposeUiTest(1024, 768) {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(APPEARANCE_PREFERENCES, Context.MODE_PRIVATE)
        // commit() writes at once, so the seeded config is stored before setContent composes the
        // screen; it sets only density, and the screen then shows the theme as Follow system.
        prefs.edit().putString(APPEARANCE_KEY, """{"density":"compact"}""").commit()
        // Reassigned whenever the theme block recomposes, so after the save it holds the new
        // background.
        var background = Color.Unspecified
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                ForwardslashTheme {
                    background = MaterialTheme.colorScheme.background
                    AppearanceSettingsScreen()
                }
            }
        }
        // The choice button and the active-appearance card both show the loaded config.
        assertEquals(2, onAllNodesWithText("Density: Compact").fetchSemanticsNodes().size)
        assertEquals(FsColor.page, background)

        onAllNodesWithText("Theme: Follow system")[0].performClick()
        onNodeWithText("Dark").performClick()
        onNodeWithText("Save appearance").performClick()
        // waitUntil polls until the confirmation text appears, so the preference reads below run
        // only after the save has finished.
        waitUntil { onAllNodesWithText("Appearance saved on this device.").fetchSemanticsNodes().isNotEmpty() }

        assertEquals("dark", parseAppearanceConfig(prefs.getString(APPEARANCE_KEY, null)).theme)
        // The seeded density must survive the theme change.
        assertEquals("compact", parseAppearanceConfig(prefs.getString(APPEARANCE_KEY, null)).density)
        assertEquals(2, onAllNodesWithText("Theme: Dark").fetchSemanticsNodes().size)
        assertEquals(Color(0xFF111111), background)
    }
}

/*
 * The app theme: reads the saved appearance from the appearance SharedPreferences, provides it
 * with its apply callback and dark flag, and draws the content in MaterialTheme with the colours
 * and text scale it implies. Applying a config recolours the running app; saving is the
 * appearance screen's job.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import ch.forwardslash.android.data.appearanceDark
import ch.forwardslash.android.data.appearanceFontMultiplier
import ch.forwardslash.android.data.parseAppearanceConfig

private val FsLightColors = lightColorScheme(
    primary = FsColor.accent, onPrimary = FsColor.white,
    background = FsColor.page, onBackground = FsColor.text,
    surface = FsColor.page, onSurface = FsColor.text,
    surfaceVariant = FsColor.surfaceAlt, onSurfaceVariant = FsColor.muted,
    secondary = FsColor.secondaryText, outline = FsColor.secondaryBorder, outlineVariant = FsColor.border,
    error = FsColor.error, errorContainer = FsColor.errorSoft,
)

@Composable
fun ForwardslashTheme(context: Context = LocalContext.current, content: @Composable () -> Unit) {
    var config by remember(context) {
        val prefs = context.applicationContext.getSharedPreferences(APPEARANCE_PREFERENCES, Context.MODE_PRIVATE)
        mutableStateOf(parseAppearanceConfig(prefs.getString(APPEARANCE_KEY, null)))
    }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalAppearance provides config,
        LocalApplyAppearance provides { config = it },
        LocalAppearanceDark provides appearanceDark(config, isSystemInDarkTheme()),
        LocalDensity provides Density(density.density, density.fontScale * appearanceFontMultiplier(config)),
    ) {
        MaterialTheme(colorScheme = appearanceColors(config, FsLightColors), content = content)
    }
}

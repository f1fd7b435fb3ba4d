/*
 * Lets the user pick, save and throw away appearance choices, and turns an AppearanceConfig into
 * the ColorScheme to draw with. Three composition locals carry the active config, a callback that
 * applies a new config, and a dark flag. The settings screen reads the first two and edits a local
 * draft. On save it turns the draft into JSON, writes it to SharedPreferences off the main thread,
 * then calls the apply callback whether or not the write worked. appearanceColors returns a fixed
 * dark palette, the caller's light scheme, or a monochrome copy of that light scheme.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.APPEARANCE_DENSITIES
import ch.forwardslash.android.data.APPEARANCE_FONT_SIZES
import ch.forwardslash.android.data.APPEARANCE_THEMES
import ch.forwardslash.android.data.AppearanceConfig
import ch.forwardslash.android.data.appearanceDark
import ch.forwardslash.android.data.toJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The save action stores the JSON under this preferences file name together with APPEARANCE_KEY.
 */
const val APPEARANCE_PREFERENCES = "forwardslash_appearance"

const val APPEARANCE_KEY = "appearance"

/**
 * With no provider above it, readers get a default AppearanceConfig().
 */
val LocalAppearance = compositionLocalOf { AppearanceConfig() }

/**
 * The default is a no-op, so saving outside a provider still writes to storage but changes nothing
 * on screen.
 */
val LocalApplyAppearance = compositionLocalOf<(AppearanceConfig) -> Unit> { {} }

/**
 * Defaults to false when no provider sets it.
 */
val LocalAppearanceDark = compositionLocalOf { false }

@Composable
internal fun appearanceColors(config: AppearanceConfig, light: ColorScheme): ColorScheme {
    // appearanceDark decides from both the config and the system dark-mode setting, so a system
    // change recomposes into a different palette.
    val dark = appearanceDark(config, isSystemInDarkTheme())
    // The dark palette ignores the light argument and the theme value, so a monochrome theme only
    // looks different in light mode.
    if (dark) return darkColorScheme(
        primary = Color(0xFFF5F5F5), onPrimary = Color(0xFF111111),
        primaryContainer = Color(0xFF27272A), onPrimaryContainer = Color(0xFFF5F5F5),
        inversePrimary = FsColor.accent,
        secondary = Color(0xFFF5F5F5), onSecondary = Color(0xFF111111),
        secondaryContainer = Color(0xFF27272A), onSecondaryContainer = Color(0xFFD4D4D8),
        tertiary = Color(0xFFF5F5F5), onTertiary = Color(0xFF111111),
        tertiaryContainer = Color(0xFF27272A), onTertiaryContainer = Color(0xFFD4D4D8),
        background = Color(0xFF111111), onBackground = Color(0xFFF5F5F5),
        surface = Color(0xFF18181B), onSurface = Color(0xFFF5F5F5),
        surfaceVariant = Color(0xFF27272A),
        onSurfaceVariant = Color(0xFFD4D4D8),
        surfaceTint = Color(0xFFF5F5F5),
        inverseSurface = Color(0xFFF5F5F5), inverseOnSurface = Color(0xFF18181B),
        error = Color(0xFFFCA5A5), onError = Color(0xFF450A0A),
        errorContainer = Color(0xFF450A0A), onErrorContainer = Color(0xFFFECACA),
        outline = Color(0xFF71717A),
        outlineVariant = Color(0xFF3F3F46),
        surfaceContainer = Color(0xFF202023),
        surfaceContainerHigh = Color(0xFF27272A),
        surfaceContainerHighest = Color(0xFF303034),
        surfaceContainerLow = Color(0xFF18181B),
        surfaceContainerLowest = Color(0xFF111111),
    )
    // Any theme value other than "monochrome" gets the light scheme back unchanged.
    if (config.theme != "monochrome") return light
    // The copy keeps primary, background and surface from light and recolours the accent and error
    // roles to black, white and greys.
    return light.copy(
        inversePrimary = Color(0xFFD4D4D4),
        secondary = Color.Black,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE5E5E5),
        onSecondaryContainer = Color.Black,
        tertiary = Color.Black,
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFE5E5E5),
        onTertiaryContainer = Color.Black,
        surfaceTint = Color.Black,
        error = Color.Black,
        onError = Color.White,
        errorContainer = Color(0xFFE5E5E5),
        onErrorContainer = Color.Black,
    )
}

@Composable
fun AppearanceSettingsScreen(modifier: Modifier = Modifier) {
    val config = LocalAppearance.current
    val apply = LocalApplyAppearance.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft is seeded once, with no key. If the active config changes elsewhere, the draft
    // keeps its old value until the user discards.
    var draft by remember { mutableStateOf(config) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Compares with AppearanceConfig's equals. Picking the same value again leaves Save and
    // Discard disabled.
    val unchanged = draft == config

    val choose = remember {
        { theme: String ->
            draft = draft.copy(theme = theme)
            message = null
        }
    }
    val save: () -> Unit = remember(scope, context, apply) {
        {
            // Snapshots the draft so the config that is written and the one that is applied are
            // the same object.
            val next = draft
            // If serialization fails, its message is shown and nothing is written or applied. busy
            // is never set in that case.
            runCatching { next.toJson() }.onSuccess { value ->
                busy = true
                scope.launch {
                    val persisted =
                        withContext(Dispatchers.IO) {
                            // commit() writes synchronously, hence the IO dispatcher. Any
                            // exception is turned into false instead of cancelling the coroutine.
                            runCatching {
                                context.applicationContext.getSharedPreferences(
                                    APPEARANCE_PREFERENCES,
                                    android.content.Context.MODE_PRIVATE,
                                ).edit().putString(APPEARANCE_KEY, value).commit()
                            }.getOrDefault(false)
                        }
                    // Applies the new config even when persisted is false, so it stays live for
                    // this session only.
                    apply(next)
                    busy = false
                    message = if (persisted) "Appearance saved on this device." else "Appearance applied for now. Device storage could not save it for the next launch."
                }
            }.onFailure { error ->
                message = error.message
            }
        }
    }
    // Keyed on config so that discarding resets to the currently active config, not the one at
    // first composition.
    val discard = remember(config) {
        {
            draft = config
            message = null
        }
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Appearance", style = MaterialTheme.typography.headlineSmall)
        Text("These preferences apply on this device. System font-size and accessibility settings still apply.")
        // The label is looked up by the draft's key. A key missing from the map shows an empty
        // string. toList passes the pairs as the options.
        SettingsChoice("Theme", APPEARANCE_THEMES[draft.theme].orEmpty(), APPEARANCE_THEMES.toList(), enabled = !busy, onPick = choose)
        SettingsChoice("Density", APPEARANCE_DENSITIES[draft.density].orEmpty(), APPEARANCE_DENSITIES.toList(), enabled = !busy) { value ->
            draft = draft.copy(density = value)
            message = null
        }
        Text("Compact reduces shared card and record spacing while keeping touch targets at least 48 dp.")
        SettingsChoice("Text size", APPEARANCE_FONT_SIZES[draft.fontSize].orEmpty(), APPEARANCE_FONT_SIZES.toList(), enabled = !busy) { value ->
            draft = draft.copy(fontSize = value)
            message = null
        }
        FsButton(
            "Save appearance",
            onClick = save,
            loading = busy,
            enabled = !busy && !unchanged,
        )
        // Disabled, like Save, while a save is running or when the draft equals the active config.
        TextButton(onClick = discard, enabled = !busy && !unchanged) { Text("Discard unsent changes") }
        message?.let { Text(it) }
        FsCard {
            // Reads the active config rather than the draft, so this card changes only after apply
            // runs.
            val active = LocalAppearance.current
            Column(Modifier.padding(FsSpacing.xl)) {
                Text("Active appearance", fontWeight = FontWeight.SemiBold, color = FsColor.meta)
                Text(
                    "Theme: ${APPEARANCE_THEMES[active.theme].orEmpty()}",
                    color = FsColor.textSubtle,
                )
                Text("Density: ${APPEARANCE_DENSITIES[active.density].orEmpty()}", color = FsColor.textSubtle)
                Text("Text size: ${APPEARANCE_FONT_SIZES[active.fontSize].orEmpty()}", color = FsColor.textSubtle)
            }
        }
    }
}

/*
 * Saves appearance settings as JSON and reads them back, limiting each field to the keys of
 * ordered option maps whose values are display labels. Reading is lenient and falls back per
 * field, while writing rejects unsupported values. As a result, anything toJson writes parses back
 * unchanged. The helpers derive dark mode and a font scale from a config.
 */
@file:JvmName("AppearanceConfigKt")

package ch.forwardslash.android.data

import org.json.JSONObject

val APPEARANCE_THEMES = linkedMapOf(
    "system" to "Follow system",
    "light" to "Light",
    "dark" to "Dark",
    "monochrome" to "Monochrome",
)

val APPEARANCE_DENSITIES = linkedMapOf(
    "comfortable" to "Comfortable",
    "compact" to "Compact",
)

val APPEARANCE_FONT_SIZES = linkedMapOf(
    "default" to "Default",
    "large" to "Large",
)

fun parseAppearanceConfig(raw: String?): AppearanceConfig {
    // Null or malformed JSON gives all defaults. {"theme":"dark","density":5} gives a dark theme
    // with comfortable density, because non-string values and unknown keys fall back.
    val parsed = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: return AppearanceConfig()
    fun value(key: String, allowed: Map<String, String>, fallback: String) =
        (parsed.opt(key) as? String)?.takeIf(allowed::containsKey) ?: fallback
    return AppearanceConfig(
        theme = value("theme", APPEARANCE_THEMES, "system"),
        density = value("density", APPEARANCE_DENSITIES, "comfortable"),
        fontSize = value("fontSize", APPEARANCE_FONT_SIZES, "default"),
    )
}

fun AppearanceConfig.toJson(): String {
    require(theme in APPEARANCE_THEMES && density in APPEARANCE_DENSITIES && fontSize in APPEARANCE_FONT_SIZES) {
        "Choose supported appearance options."
    }
    return JSONObject()
        .put("theme", theme)
        .put("density", density)
        .put("fontSize", fontSize)
        .toString()
}

/**
 * Only "dark", or "system" when the system is dark, counts as dark; "light" and "monochrome" do
 * not.
 */
fun appearanceDark(config: AppearanceConfig, systemDark: Boolean) =
    config.theme == "dark" || (config.theme == "system" && systemDark)

fun appearanceFontMultiplier(config: AppearanceConfig) =
    if (config.fontSize == "large") 1.15f else 1f

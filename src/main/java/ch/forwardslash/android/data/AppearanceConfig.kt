/*
 * Appearance choices stored as option keys, with system, comfortable and default as defaults.
 */
package ch.forwardslash.android.data

data class AppearanceConfig(
    val theme: String = "system",
    val density: String = "comfortable",
    val fontSize: String = "default",
)

/*
 * Holds the fixed app palette as shared Compose Color values, so UI code refers to roles such as
 * error or border instead of raw hex.
 */
package ch.forwardslash.android.ui

import androidx.compose.ui.graphics.Color

object FsColor {
    val page = Color(0xFFFFFFFF)
    val text = Color(0xFF0A0A0A)
    val white = Color.White
    val muted = Color(0xFF596270)
    val meta = Color(0xFF596270)
    val textSubtle = Color(0xFF525252)
    val surfaceAlt = Color(0xFFF4F4F5)
    val border = Color(0xFFE5E5E5)
    /**
     * accent and accentBright hold the same value as text; accentSoft below is that value at 8%
     * opacity.
     */
    val accent = Color(0xFF0A0A0A)
    val accentBright = Color(0xFF0A0A0A)
    val accentSoft = Color(0xFF0A0A0A).copy(alpha = 0.08f)
    val statusPill = Color(0xFFF4F4F5)
    val statusGreyText = Color(0xFF525252)
    val statusIndigoText = Color(0xFF0A0A0A)
    val statusIndigoBackground = Color(0xFFF4F4F5)
    val secondaryText = Color(0xFF252522)
    val secondaryBorder = Color(0xFFD9D9D3)
    val error = Color(0xFFB91C1C)
    val errorSoft = Color(0xFFFDECEC)
}

/*
 * Defines the fixed color palette for the welcome and login surfaces. The tones are grouped into
 * hero, text, control, input, notice and developer-badge colors. All are opaque ARGB values except
 * the translucent focus ring.
 */
package ch.forwardslash.android.ui

import androidx.compose.ui.graphics.Color

// Ink tones for the welcome/login surfaces.
object WelcomeInk {
    val hero = Color(0xFF080808)       // brand hero panel
    val brandSuffix = Color(0xFFA5A5A5)
    val heroText = Color(0xFFAAAAAA)
    val heroFoot = Color(0xFF929292)
    val heroControl = Color(0xFFDDDDDD)
    val title = Color(0xFF111111)
    val copy = Color(0xFF707070)
    val eyebrow = Color(0xFF757575)
    val muted = Color(0xFF666666)
    val outline = Color(0xFFDEDEDE)
    /**
     * It is darker than outline, so the pressed state draws a stronger border.
     */
    val outlinePressed = Color(0xFFAAAAAA)
    val pressedFill = Color(0xFFF6F6F6)
    val control = Color(0xFF222222)
    val rule = Color(0xFFE8E8E8)
    val faint = Color(0xFF858585)
    val label = Color(0xFF464646)
    val input = Color(0xFF151515)
    val inputFocus = Color(0xFF555555)
    /**
     * An alpha of 0x14 (20 of 255, about 8%) makes this ring nearly transparent.
     */
    val focusRing = Color(0x140A0A0A)
    val placeholder = Color(0xFFA1A19C)
    val toggle = Color(0xFF626262)
    val primaryPressed = Color(0xFF343430)
    val legalLink = Color(0xFF555555)

    // Notice.
    val noticeFill = Color(0xFFF4F0ED)
    val noticeBorder = Color(0xFFE8DED7)
    val noticeText = Color(0xFF693C2A)

    // Developer-build badge.
    val devFill = Color(0xFFF4EFFF)
    val devBorder = Color(0xFFC8BBEB)
    val devText = Color(0xFF54378A)

    /**
     * This near-white fill follows the badge group but is not part of it.
     */
    val matchFill = Color(0xFFFAFAFA)
}

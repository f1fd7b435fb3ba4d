/*
 * Collects the fixed strings shown on the welcome and login screens: hero text, step labels,
 * show/hide and play/pause labels, and a developer-build badge.
 */
package ch.forwardslash.android.ui

// Welcome and login copy.
internal object WelcomeCopy {
    const val EYEBROW = "RELATIONSHIPS, IN FOCUS"
    /**
     * The embedded newline splits the headline across two lines.
     */
    const val HEADLINE = "Good work starts\nwith a clear view."
    const val LINE = "Your people, conversations and next steps."
    const val LINE_2 = "One connected workspace."
    const val FOOT = "Made for the way you work."
    const val EMAIL_STEP = "VERIFY YOUR EMAIL"
    const val TWO_STEP = "TWO-STEP VERIFICATION"
    const val WELCOME_STEP = "WELCOME"
    const val SHOW_PASSWORD = "Show password"
    const val HIDE_PASSWORD = "Hide password"
    const val PLAY = "Play animation"
    const val PAUSE = "Pause animation"
    // Developer-build marker.
    const val DEV_BADGE = "ForwardSlash Dev"
    const val WEBSITE_SIGN_IN = "Use the website sign-in"
}

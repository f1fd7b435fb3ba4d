/*
 * Sets the window's status and navigation bar icons to their non-light appearance, optionally
 * hides the status bar, and restores the saved settings when the effect is disposed.
 */
package ch.forwardslash.android.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
internal fun WelcomeSystemBars(
    hideStatusBar: Boolean,
) {
    val view = LocalView.current
    // Because the effect is keyed on view and hideStatusBar, changing either disposes it,
    // restoring the old state, before setup runs again.
    DisposableEffect(view, hideStatusBar) {
        val window = (view.context as? Activity)?.window
        // Without an Activity context there is no window to change, so there is nothing to
        // restore.
        if (window == null) return@DisposableEffect WelcomeSystemBarsNoOpDisposable()
        val controller = WindowInsetsControllerCompat(window, view)
        // These are saved before any change so dispose can put back exactly the earlier settings.
        val previousStatusLight = controller.isAppearanceLightStatusBars
        val previousNavigationLight = controller.isAppearanceLightNavigationBars
        val previousBehavior = controller.systemBarsBehavior
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        if (hideStatusBar) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // A swipe shows the hidden bar only briefly.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        object : DisposableEffectResult {
            override fun dispose() {
                // Only reverses the hiding when setup did it.
                if (hideStatusBar) {
                    controller.show(WindowInsetsCompat.Type.statusBars())
                    controller.systemBarsBehavior = previousBehavior
                }
                controller.isAppearanceLightStatusBars = previousStatusLight
                controller.isAppearanceLightNavigationBars = previousNavigationLight
            }
        }
    }
}

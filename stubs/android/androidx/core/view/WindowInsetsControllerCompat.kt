/*
 * Stand-in for androidx.core.view's WindowInsetsControllerCompat / WindowInsetsCompat (Google's
 * Android-only library, not served here), over the platform's WindowInsetsController.
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

class WindowInsetsControllerCompat(window: Window, @Suppress("UNUSED_PARAMETER") view: View) {
    /**
     * This is null below API 30, and then calls do nothing and reads give false, unlike the
     * library, which falls back to older flags.
     */
    private val controller: WindowInsetsController? = window.insetsController

    var isAppearanceLightStatusBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: BEHAVIOR_DEFAULT
        set(value) { controller?.systemBarsBehavior = value }

    fun hide(types: Int) { controller?.hide(types) }

    fun show(types: Int) { controller?.show(types) }

    private fun appearance(flag: Int) = controller?.let { it.systemBarsAppearance and flag != 0 } ?: false

    private fun setAppearance(flag: Int, on: Boolean) {
        controller?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }

    companion object {
        const val BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class WindowInsetsCompat {
    object Type {
        fun statusBars(): Int = WindowInsets.Type.statusBars()
    }
}

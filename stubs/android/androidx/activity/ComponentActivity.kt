/*
 * Stand-in for androidx.activity's ComponentActivity (Google's Android-only library, not served here).
 * An android.app.Activity that is a LifecycleOwner, keeps the Compose content given to setContent,
 * dispatches Back to the enabled BackHandlers and results to its ActivityResultRegistry.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistry
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    val activityResultRegistry = ActivityResultRegistry(this)

    /** The content set by setContent, wrapped with this activity's locals; the host composes it. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    /** Enabled back callbacks, innermost last. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        activityResultRegistry.dispatchPermissions(requestCode, grantResults)
    }
}

/** Stand-in for androidx.activity.SystemBarStyle: the scrims and the darkness rule. */
class SystemBarStyle private constructor(val lightScrim: Int, val darkScrim: Int, val detectDarkMode: (android.content.res.Resources) -> Boolean) {
    companion object {
        fun auto(lightScrim: Int, darkScrim: Int, detectDarkMode: (android.content.res.Resources) -> Boolean) =
            SystemBarStyle(lightScrim, darkScrim, detectDarkMode)
    }
}

/** Colours the system bars with the style's scrim for the current darkness and lays content edge to edge. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim(resources)
    window.navigationBarColor = navigationBarStyle.scrim(resources)
}

private fun SystemBarStyle.scrim(resources: android.content.res.Resources) =
    if (detectDarkMode(resources)) darkScrim else lightScrim

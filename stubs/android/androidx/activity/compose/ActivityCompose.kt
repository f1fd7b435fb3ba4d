/*
 * Stand-in for androidx.activity.compose (Google's Android-only library, not served here).
 * setContent keeps the content on the activity, wrapped so that LocalContext, LocalActivity,
 * LocalLifecycleOwner and LocalView name this activity and its content view; the host (the start, a
 * test) composes it. BackHandler and rememberLauncherForActivityResult work through the activity.
 */
package androidx.activity.compose

import android.app.Activity
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import java.util.UUID

val LocalActivity = compositionLocalOf<Activity?> { null }

/**
 * parent is ignored and nothing is composed here, unlike the library, whose setContent puts a
 * ComposeView that composes the content into the window.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val view = FrameLayout(this)
    view.setViewTreeLifecycleOwner(this)
    setContentView(view)
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalActivity provides this,
            LocalLifecycleOwner provides this,
            LocalView provides view,
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // With no ComponentActivity provided, this returns silently, unlike the library, which throws
    // when no back dispatcher owner is provided.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor() : ActivityResultLauncher<I>() {
    internal var launcher: ActivityResultLauncher<I>? = null
    override fun launch(input: I) = checkNotNull(launcher) { "Launcher is not registered" }.launch(input)
    override fun unregister() = throw UnsupportedOperationException("Registration is managed by the composition")
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalActivity.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    // The library keeps this key with rememberSaveable, so it survives recreation; plain remember
    // here makes a new key then.
    val key = remember { UUID.randomUUID().toString() }
    val managed = remember { ManagedActivityResultLauncher<I, O>() }
    DisposableEffect(activity, key) {
        val launcher = activity.activityResultRegistry.register(key, currentContract.value) { currentOnResult.value(it) }
        managed.launcher = launcher
        onDispose { launcher.unregister(); managed.launcher = null }
    }
    return managed
}

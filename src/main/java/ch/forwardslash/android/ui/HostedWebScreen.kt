/*
 * Draws one screen of a web-hosted app in Compose, using only the state held by a HostedWebHost.
 * HostedApp passes the resume, pause and stop lifecycle events to the host, styles the system bars
 * and sends back presses to the host. It then stacks layers in a Box: the host's main WebView, an
 * overlay for the current screen, the topmost popup and a notice dialog. The host owns every
 * WebView, and AndroidView reattaches each one after detaching it from any old parent.
 */
package ch.forwardslash.android.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun HostedApp(host: HostedWebHost) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the owner and the host, so a new host or owner removes the old observer before
    // a new one is added. Create, start and destroy events are ignored.
    DisposableEffect(lifecycleOwner, host) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> host.onResume()
                Lifecycle.Event.ON_PAUSE -> host.onPause()
                Lifecycle.Event.ON_STOP -> host.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val screen = host.screen
    HostedSystemBars(screen)

    // While handlesBack is false the callback is disabled, and the press falls through to other
    // back handlers.
    BackHandler(
        enabled = host.handlesBack,
        onBack = host::back,
    )

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The main web view is shown only on Website and Account. It is also hidden whenever any
        // popup is open, so accessibility services cannot reach it under the popup.
        val interactiveWebVisible = screen == HostedScreen.Website || screen is HostedScreen.Account

        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
        ) {
            if (screen is HostedScreen.Account) {
                HostedWindowBar(title = screen.title, onBack = host::closeAccount)
            }
            // The surface is composed on every screen, including Starting and sign-in. The WebView
            // is therefore not released on screen changes; only its visibility toggles.
            HostedWebSurface(
                host = host,
                visible = interactiveWebVisible && host.popups.isEmpty(),
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }

        // Overlays drawn after the Column sit above the web surface. Website and Account add
        // nothing, so the web view itself is the content.
        when (screen) {
            HostedScreen.Starting -> HostedStartingScreen()
            is HostedScreen.Welcome,
            is HostedScreen.Mfa,
            is HostedScreen.CheckEmail,
            -> HostedSignInScreen(host, screen)
            is HostedScreen.Offline -> HostedOfflineScreen(host, screen)
            HostedScreen.Website,
            is HostedScreen.Account,
            -> Unit
        }

        // Only the last popup in the list is composed. Earlier popups stay in the list, but their
        // views are released until they are on top again.
        host.popups.lastOrNull()?.let { popup ->
            HostedPopupOverlay(host, popup)
        }

        // Both dismissing the dialog and pressing OK clear host.notice, which removes the dialog
        // on the next recomposition.
        host.notice?.let { message ->
            AlertDialog(
                onDismissRequest = { host.notice = null },
                confirmButton = {
                    TextButton(onClick = { host.notice = null }) {
                        Text("OK")
                    }
                },
                text = { Text(message) },
            )
        }
    }
}

/**
 * Sign-in style screens (Welcome, MFA, check e-mail, offline) leave the system bars as they are;
 * every other screen re-enables edge-to-edge with bar icons following the background luminance.
 */
@Composable
private fun HostedSystemBars(screen: HostedScreen) {
    val activity = LocalActivity.current as? androidx.activity.ComponentActivity
    // A luminance below 0.5 counts as dark. For example, black is 0 and white is 1.
    val backgroundIsDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val edgeToEdge = !(screen is HostedScreen.Welcome || screen is HostedScreen.Mfa ||
        screen is HostedScreen.CheckEmail || screen is HostedScreen.Offline)
    // The effect reruns when the activity, the darkness or the edge-to-edge choice changes.
    // onDispose restores nothing, so the last styling stays after moving to a sign-in screen.
    DisposableEffect(activity, backgroundIsDark, edgeToEdge) {
        if (edgeToEdge && activity != null) {
            // The status bar gets a transparent scrim in both modes. The navigation bar gets
            // lightScrim or darkScrim, chosen by the backgroundIsDark lambda.
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.auto(
                    android.graphics.Color.TRANSPARENT,
                    android.graphics.Color.TRANSPARENT,
                ) { backgroundIsDark },
                navigationBarStyle = SystemBarStyle.auto(lightScrim, darkScrim) { backgroundIsDark },
            )
        }
        onDispose { }
    }
}

@Composable
private fun HostedWebSurface(host: HostedWebHost, visible: Boolean, modifier: Modifier) {
    // A View can have only one parent, so factory first detaches the WebView from any earlier
    // parent. Without that, adding it would throw. onRelease detaches it again so a later
    // composition can reuse it.
    AndroidView(
        factory = {
            val webView = host.webView
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView
        },
        update = {
            it.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            it.importantForAccessibility = if (visible) {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        },
        onRelease = { (it.parent as? ViewGroup)?.removeView(it) },
        modifier = modifier,
    )
}

@Composable
private fun HostedPopupOverlay(host: HostedWebHost, popup: HostedPopup) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .blockTouchesBelow()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
    ) {
        // A blank or empty popup title falls back to fixed text.
        HostedWindowBar(title = popup.title.ifBlank { "Example App" }, onBack = { host.closePopup(popup) })
        // Keying on the popup gives each new popup a fresh AndroidView, so factory runs for that
        // popup's WebView instead of reusing the previous popup's view.
        key(popup) {
            AndroidView(
                factory = {
                    val webView = popup.webView
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView
                },
                onRelease = { (it.parent as? ViewGroup)?.removeView(it) },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

@Composable
private fun HostedWindowBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width and is cut to one line with an ellipsis.
        TextButton(onClick = onBack) { Text("◀ Back") }
        Text(
            title,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // The divider is emitted after the Row, so it appears below the bar in the caller's Column.
    HorizontalDivider()
}

/** Swallows pointer events so touches do not reach the views underneath. */
fun Modifier.blockTouchesBelow(): Modifier =
    pointerInput(Unit) {
        // The loop never exits on its own. It ends only when the pointerInput coroutine is
        // cancelled because the modifier leaves composition.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent()
            }
        }
    }

// Navigation bar scrims for light and dark backgrounds.
private val lightScrim = android.graphics.Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
private val darkScrim = android.graphics.Color.argb(0x80, 0x1B, 0x1B, 0x1B)

/*
 * Stand-in for Compose UI's AndroidView, which Compose Desktop lacks. It creates the view with
 * factory, adds it to the composition's host view (LocalView) so it is attached to the window,
 * runs update after each composition and onRelease when it leaves. There is no Android renderer
 * under Compose Desktop, so it draws nothing.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
    onRelease: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalView.current as? ViewGroup
    val view = remember { factory(context) }
    val release = rememberUpdatedState(onRelease)
    DisposableEffect(view) {
        if (view.parent == null) host?.addView(view)
        onDispose {
            release.value(view)
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
    SideEffect { update(view) }
    Box(modifier)
}

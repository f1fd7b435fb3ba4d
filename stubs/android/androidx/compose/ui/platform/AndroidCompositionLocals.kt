/*
 * Stand-in for the Android parts of Compose UI (LocalContext, LocalView), which Compose Desktop
 * lacks: the activity's setContent provides them.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }

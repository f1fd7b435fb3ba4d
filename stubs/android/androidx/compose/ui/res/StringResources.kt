/*
 * Stand-in for Compose UI's Android stringResource(Int), which Compose Desktop lacks: it reads the
 * string from the context's resources (made by aapt from src/main/res).
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

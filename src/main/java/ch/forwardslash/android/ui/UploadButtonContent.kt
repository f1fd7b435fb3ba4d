/*
 * Builds the composable content for an "Upload" text button whose click passes every state holder,
 * the API, the presentation, the scope and the captured file straight to upload. The button is
 * enabled only when the caller allows it, busy is false and pendingJson is null. Any pending JSON
 * therefore locks it until that JSON is cleared, for example by the Resume button.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageAssetFile
import ch.forwardslash.android.data.PageAssetReceipt
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda reads busy and pendingJson from their MutableState holders, so its enabled
 * state follows them on recomposition. The enabled and captured values stay fixed at call time.
 */
@Composable
fun uploadButtonContent(
    enabled: Boolean,
    busy: MutableState<Boolean>,
    pendingJson: MutableState<String?>,
    pageId: String,
    reviewedJson: MutableState<String?>,
    error: MutableState<String?>,
    receipt: MutableState<PageAssetReceipt?>,
    file: MutableState<PageAssetFile?>,
    confirmedFile: MutableState<PageAssetFile?>,
    setBusy: (Boolean) -> Unit,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    captured: PageAssetFile,
): @Composable
    () -> Unit = {
        TextButton(
            onClick = {
                upload(
                    enabled,
                    pageId,
                    setBusy,
                    api,
                    presentation,
                    scope,
                    busy,
                    pendingJson,
                    reviewedJson,
                    error,
                    receipt,
                    file,
                    confirmedFile,
                    onSessionExpired,
                    captured
                )
            },
            enabled = enabled && !busy.value && pendingJson.value == null,
        ) { Text("Upload", style = MaterialTheme.typography.labelLarge) }
    }

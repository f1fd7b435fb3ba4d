/*
 * Renders the page image upload card from state and callbacks supplied by its caller, and holds no
 * state of its own. Control runs from picking a file through the launcher, to confirming it via
 * onConfirmation, to routing a stored receipt's URL into a settings path via onUseInSettings. A
 * non-null pendingJson marks an unconfirmed upload and disables choosing, confirming and routing.
 * Every button also requires enabled and not busy.
 */
package ch.forwardslash.android.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.PageAssetFile
import ch.forwardslash.android.data.PageAssetReceipt
import ch.forwardslash.android.data.PAGE_ASSET_MIMES
import ch.forwardslash.android.data.parsePageAssetHold

/**
 * Card content of the page image upload: picking, confirming and routing a stored image into the settings draft.
 */
internal class PageAssetPanel(
    private val enabled: Boolean,
    private val pendingJson: String?,
    private val busy: Boolean,
    private val error: String?,
    private val file: PageAssetFile?,
    private val receipt: PageAssetReceipt?,
    private val destination: String,
    private val onConfirmation: (PageAssetFile?) -> Unit,
    private val onDestination: (String) -> Unit,
    private val onUseInSettings: (String, String) -> Unit,
    private val pick: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val reviewHold: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Text("Upload page image", style = MaterialTheme.typography.titleMedium)
        Text(
            "Choose a PNG, JPEG, WebP, SVG or GIF no larger than 512 KB. Upload stores a page asset; choosing its destination only changes a settings draft.",
        )
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error?.let { FsBanner(it, isError = true) }
        if (pendingJson != null) {
            FsBanner(
                "An upload is unconfirmed. The server may have stored an unused image. There is no upload status or safe replay contract.",
            )
            // A hold that parses gets a review button. One that does not parse shows only the
            // error, and because pendingJson stays non-null, choosing and confirming stay
            // disabled.
            if (parsePageAssetHold(pendingJson) == null) {
                FsBanner(
                    "The saved upload hold could not be read. Start no further uploads in this view.",
                    isError = true,
                )
            } else {
                TextButton(
                    enabled = enabled && !busy,
                    onClick = reviewHold,
                ) {
                    Text("Review held upload")
                }
            }
        }
        TextButton(
            enabled = enabled && !busy && pendingJson == null,
            onClick = { pick.launch(PAGE_ASSET_MIMES.keys.toTypedArray()) },
        ) {
            Text("Choose image")
        }
        file?.let { selected ->
            Text("${selected.mime} · ${selected.bytes.size} bytes selected")
            TextButton(
                enabled = enabled && !busy && pendingJson == null,
                onClick = { onConfirmation(selected) },
            ) {
                Text("Confirm upload")
            }
        }
        receipt?.let { ready ->
            Text("Image stored · ${ready.mime} · ${ready.bytes} bytes. Review and save page settings to use it.")
            // Only the label is shown to the user. Only the mapped path and the receipt URL reach
            // onUseInSettings, so choosing "Favicon" sends "seo.favicon".
            val targets = mapOf(
                "Logo" to "theme.chrome.brandMark",
                "Favicon" to "seo.favicon",
                "Social image" to "seo.ogImage",
            )
            PageChoice("Settings destination", destination, targets.keys.toList(), enabled && !busy && pendingJson == null, onDestination)
            TextButton(
                enabled = enabled && !busy && pendingJson == null && targets.containsKey(destination),
                onClick = { targets[destination]?.let { onUseInSettings(it, ready.url) } },
            ) {
                Text("Review in settings")
            }
        }
    }
}

/*
 * Builds the composable content for a "Resume" button that releases a page-asset hold. Both the
 * button's enabled state and its click are gated on canReleasePageAssetHold with identical
 * arguments.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.canReleasePageAssetHold

/**
 * The click checks the condition again against the current state values, so a press that arrives
 * after state changed since composition clears nothing.
 */
@Composable
fun releaseButtonContent(
    pendingJson: MutableState<String?>,
    reviewedJson: MutableState<String?>,
    pageId: String,
    enabled: Boolean,
    busy: MutableState<Boolean>,
    releaseOpen: MutableState<Boolean>,
    error: MutableState<String?>,
): @Composable
    () -> Unit = {
        TextButton(
            onClick = {
                if (canReleasePageAssetHold(
                        pendingJson.value,
                        reviewedJson.value,
                        pageId,
                        enabled,
                        busy.value
                    )
                ) {
                    // Clearing pendingJson is what re-enables the Upload button, because that
                    // button requires it to be null.
                    pendingJson.value = null
                    reviewedJson.value = null
                    releaseOpen.value = false
                    error.value = null
                }
            },
            enabled = canReleasePageAssetHold(
                pendingJson.value,
                reviewedJson.value,
                pageId,
                enabled,
                busy.value
            ),
        ) { Text("Resume", style = MaterialTheme.typography.labelLarge) }
    }

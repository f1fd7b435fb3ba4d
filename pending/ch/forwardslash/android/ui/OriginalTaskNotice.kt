/*
 * A lazy-list item that shows one of two fixed notices for a reviewed upload. The notice is chosen
 * by originalNativeBoardAttachments, applied to the command's source and the evidence's actual
 * value.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardUploadEvidence
import ch.forwardslash.android.data.NativeBoardUploadReview
import ch.forwardslash.android.data.originalNativeBoardAttachments

internal class OriginalTaskNotice(
    private val token: NativeBoardUploadReview,
    private val evidence: NativeBoardUploadEvidence
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // A true result shows the complete-register text, and false shows the missing-or-replaced
        // text. The item receiver is not used.
        Text(
            if (originalNativeBoardAttachments(
                    token.command.source,
                    evidence.actual
                )
            ) {
                "Current complete original-task register. Presence or absence is not proof of unknown upload completion."
            } else {
                "The original Board or task is missing or replaced. No prior outcome is inferred."
            }
        )
    }
}

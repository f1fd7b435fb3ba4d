/*
 * Renders a caption that picks between a warning and a register heading by checking the review
 * command's source against evidence.actual.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.originalNativeBoardAttachments

internal class OriginalCreationCaption(
    private val token: NativeBoardAttachmentReview,
    private val evidence: NativeBoardAttachmentEvidence,
) {
    /**
     * A false check yields the missing-or-replaced warning, and a true one yields the register
     * heading.
     */
    @Composable operator fun invoke(item: LazyItemScope) = Text(
        if (!originalNativeBoardAttachments(token.command.source, evidence.actual))
            "Original Board/task creation is missing or replaced. This is not proof of prior deletion."
        else "Current complete task file register:",
    )
}

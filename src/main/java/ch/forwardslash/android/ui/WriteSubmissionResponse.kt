/*
 * Bundles a submission command with its presentation and a validity check, so running it later is
 * one suspend API call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageSubmissionCommand

internal data class WriteSubmissionResponse(
    val api: ForwardslashApi,
    val command: PageSubmissionCommand,
    val presentation: NativePagePresentation,
    val valid: () -> Boolean,
) {
    /**
     * valid is passed on uncalled, so the API decides when to check it.
     */
    suspend operator fun invoke(): ApiResponse = api.executePageSubmissionCommand(command, presentation, valid)
}

/*
 * Adapts a plain callback into a suspend run method for coroutine callers.
 */
package ch.forwardslash.android.ui

internal class CampaignDraftPreparationAction(
    private val action: () -> Unit,
) {
    suspend fun run() = action()
}

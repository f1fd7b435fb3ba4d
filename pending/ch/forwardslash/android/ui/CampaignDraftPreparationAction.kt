/*
 * Adapts a plain callback into a suspend run method for coroutine callers.
 */
package ch.forwardslash.android.ui

private class CampaignDraftPreparationAction(
    private val action: () -> Unit,
) {
    suspend fun run() = action()
}

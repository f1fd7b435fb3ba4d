/*
 * Exposes a video command's source check as a two-argument function, passing the response and
 * draft flag through unchanged.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceVideoLeaseSource(private val command: NativePageVideoCommand) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, showDraftResponse: Boolean): Boolean = command.source(response, showDraftResponse)
}

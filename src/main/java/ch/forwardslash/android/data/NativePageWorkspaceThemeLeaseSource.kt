/*
 * Exposes a theme command's source check as a two-argument function, passing the response and
 * draft flag through unchanged.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceThemeLeaseSource(private val command: NativePageThemeCommand) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, showDraftResponse: Boolean): Boolean = command.source(response, showDraftResponse)
}

/*
 * Exposes the slide command's source check as a function of a response and replay flag, returning
 * its Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageSlideLeaseSource(
    private val command: NativePageSlideCommand,
) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, replay: Boolean): Boolean {
        return command.source(response, replay)
    }
}

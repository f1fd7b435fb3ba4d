/*
 * Exposes the kind command's source check as a function of a response and replay flag, returning
 * its Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageKindLeaseSource(
    private val command: NativePageKindCommand,
) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, replay: Boolean): Boolean {
        return command.source(response, replay)
    }
}

/*
 * Exposes the slide creation command's source check as a function of a response and replay flag,
 * returning its Boolean unchanged.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageSlideCreationLeaseSource(
    private val command: NativePageSlideCreationCommand,
) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, replay: Boolean): Boolean {
        return command.source(response, replay)
    }
}

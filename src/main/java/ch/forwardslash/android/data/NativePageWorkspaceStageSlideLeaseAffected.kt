/*
 * Exposes the slide command's affected check as a function of one response, returning its Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageSlideLeaseAffected(
    private val command: NativePageSlideCommand,
) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean {
        return command.affected(response)
    }
}

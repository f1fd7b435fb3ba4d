/*
 * Exposes the kind command's affected check as a function of one response, returning its Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageKindLeaseAffected(
    private val command: NativePageKindCommand,
) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean {
        return command.affected(response)
    }
}

/*
 * Exposes the kind command's receipt as a function of one response, returning the String it
 * builds.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageKindLeaseReceipt(
    private val command: NativePageKindCommand,
) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? {
        return command.receipt(response)
    }
}

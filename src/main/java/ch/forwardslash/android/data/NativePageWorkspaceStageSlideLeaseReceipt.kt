/*
 * Exposes the slide command's receipt as a function of one response, returning the String it
 * builds.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageSlideLeaseReceipt(
    private val command: NativePageSlideCommand,
) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? {
        return command.receipt(response)
    }
}

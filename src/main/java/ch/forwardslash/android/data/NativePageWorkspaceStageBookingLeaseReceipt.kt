/*
 * Exposes the booking command's receipt as a function of one response, returning the String it
 * builds.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageBookingLeaseReceipt(
    private val command: NativePageBookingCommand,
) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? {
        return command.receipt(response)
    }
}

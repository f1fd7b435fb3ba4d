/*
 * Exposes the booking command's affected check as a function of one response, returning its
 * Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageBookingLeaseAffected(
    private val command: NativePageBookingCommand,
) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean {
        return command.affected(response)
    }
}

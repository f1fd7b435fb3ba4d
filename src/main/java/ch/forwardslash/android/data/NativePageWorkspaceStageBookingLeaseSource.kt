/*
 * Exposes the booking command's source check as a function of a response and replay flag,
 * returning its Boolean.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceStageBookingLeaseSource(
    private val command: NativePageBookingCommand,
) : (ApiResponse, Boolean) -> Boolean {
    override fun invoke(response: ApiResponse, replay: Boolean): Boolean {
        return command.source(response, replay)
    }
}

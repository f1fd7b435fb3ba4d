/*
 * Wraps a video command's receipt method as a response-to-String function.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceVideoLeaseReceipt(private val command: NativePageVideoCommand) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? = command.receipt(response)
}

/*
 * Wraps a theme command's receipt method as a response-to-String function.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceThemeLeaseReceipt(private val command: NativePageThemeCommand) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? = command.receipt(response)
}

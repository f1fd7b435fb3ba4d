/*
 * Wraps a slide-creation command's receipt method as a function from response to String.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceSlideCreationLeaseReceipt(private val command: NativePageSlideCreationCommand) : (ApiResponse) -> String? {
    override fun invoke(response: ApiResponse): String? = command.receipt(response)
}

/*
 * Wraps a video command's affected check as a response-to-Boolean function.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceVideoLeaseAffected(private val command: NativePageVideoCommand) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean = command.affected(response)
}

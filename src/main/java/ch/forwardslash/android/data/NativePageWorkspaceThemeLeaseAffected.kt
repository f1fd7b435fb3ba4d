/*
 * Wraps a theme command's affected check as a response-to-Boolean function.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceThemeLeaseAffected(private val command: NativePageThemeCommand) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean = command.affected(response)
}

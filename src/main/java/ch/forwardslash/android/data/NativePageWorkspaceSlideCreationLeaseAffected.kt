/*
 * Adapts a slide-creation command's affected check into a plain response-to-Boolean function.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceSlideCreationLeaseAffected(private val command: NativePageSlideCreationCommand) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean = command.affected(response)
}

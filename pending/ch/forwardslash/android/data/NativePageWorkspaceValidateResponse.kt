/*
 * Defers NativePageWorkspace.validateValid behind a no-argument function, holding the current
 * check, workspace and read until it is invoked.
 */
package ch.forwardslash.android.data

private class NativePageWorkspaceValidateResponse(
    private val current: () -> Boolean,
    private val workspace: NativePageWorkspace,
    private val read: NativePageRead
) : () -> Boolean {
    override fun invoke(): Boolean = NativePageWorkspace.validateValid(current, workspace, read)
}

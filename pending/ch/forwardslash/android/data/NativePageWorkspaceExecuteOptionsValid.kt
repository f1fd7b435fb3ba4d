/*
 * Wraps workspace.executeValid as a no-argument Boolean function, handing on the stored current
 * check unevaluated together with read.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceExecuteOptionsValid(
    private val current: () -> Boolean,
    private val workspace: NativePageWorkspace,
    private val read: NativePageRead,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return workspace.executeValid(current = current, read = read)
    }
}

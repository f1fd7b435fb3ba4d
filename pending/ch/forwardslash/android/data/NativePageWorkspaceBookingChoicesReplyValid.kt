/*
 * Wraps workspace.bookingChoicesValid as a no-argument Boolean function; the current check is
 * handed on unevaluated, along with the stored draft and read.
 */
package ch.forwardslash.android.data

internal class NativePageWorkspaceBookingChoicesReplyValid(
    private val current: () -> Boolean,
    private val draft: NativePageBookingDraft,
    private val workspace: NativePageWorkspace,
    private val read: NativePageRead,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return workspace.bookingChoicesValid(current = current, draft = draft, read = read)
    }
}

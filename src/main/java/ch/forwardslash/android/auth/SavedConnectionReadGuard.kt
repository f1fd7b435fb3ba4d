/*
 * accepts() holds only for the latest begin() ticket; invalidate() stales all issued tickets
 * without issuing one.
 */
package ch.forwardslash.android.auth

class SavedConnectionReadGuard {
    private var current = 0L
    fun begin(): Long {
        current += 1
        return current
    }
    fun invalidate() {
        current += 1
    }
    fun accepts(ticket: Long): Boolean = ticket == current
}

/*
 * Guards a shared counter so callers can capture a value, then act only if no invalidate has
 * happened since.
 */
package ch.forwardslash.android.data

class NativeMcpCredentialEpoch {
    private var epoch = 0L

    @Synchronized fun capture(): Long = epoch
    @Synchronized fun current(value: Long): Boolean = value == epoch

    @Synchronized
    fun applyIfCurrent(value: Long, action: () -> Unit): Boolean {
        if (value != epoch) return false
        // The action runs while holding the lock, so invalidate waits until it returns.
        action()
        return true
    }

    @Synchronized
    fun invalidate(): Long {
        epoch += 1
        return epoch
    }
}

/*
 * Exposes SystemClock.elapsedRealtime as a () -> Long, so MFA timing takes its time source as a
 * plain function.
 */
package ch.forwardslash.android.ui

import android.os.SystemClock

/** The monotonic clock for MFA timing, immune to wall-clock changes. */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

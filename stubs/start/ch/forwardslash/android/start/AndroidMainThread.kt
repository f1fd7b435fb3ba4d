/*
 * Joins the two UI threads of this host into one. Compose Desktop composes, lays out and
 * dispatches input on the Swing event thread; an Android app expects all of that on its main
 * looper's thread, where Robolectric also runs activities. onAndroidMainThread runs its block on
 * the Swing event thread with Robolectric's main looper bound to that thread for the duration, so
 * the activity, its views, Dispatchers.Main and the composition share one thread as on a device.
 * The start and the screen tests run the activity and runComposeUiTest inside it.
 */
package ch.forwardslash.android.start

import android.os.Looper
import javax.swing.SwingUtilities

fun <T> onAndroidMainThread(block: () -> T): T {
    val looper = Looper.getMainLooper()
    val threadField = Looper::class.java.getDeclaredField("mThread").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val current = Looper::class.java.getDeclaredField("sThreadLocal").apply { isAccessible = true }.get(null) as ThreadLocal<Looper>
    val original = threadField.get(looper)
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait {
        threadField.set(looper, Thread.currentThread())
        current.set(looper)
        result = runCatching(block)
        current.remove()
        threadField.set(looper, original)
    }
    return result!!.getOrThrow()
}

/*
 * Stand-in for a platform trait the JVM lacks: Android's HttpURLConnection accepts the PATCH method
 * (the app's updates use it), the JVM's refuses it ("Invalid HTTP method: PATCH"). install() adds
 * PATCH to the methods the JVM's HttpURLConnection accepts, once per JVM, before the app opens a
 * connection; the request then goes out as PATCH. The start and the tests install it through
 * AndroidKeyStoreStandIn.install().
 */
package ch.forwardslash.android.start

import java.net.HttpURLConnection
import sun.misc.Unsafe

object HttpPatchStandIn {
    fun install() {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }
}

/*
 * Exception carrying a code and a message, with status defaulting to zero.
 */
package ch.forwardslash.android.data

class NativeMcpFailure(val code: String, override val message: String, val status: Int = 0) : IllegalStateException(message)

/*
 * Wraps the epoch value that upload evidence records for a read.
 */
package ch.forwardslash.android.data

internal data class NativeBoardUploadRead(val epoch: Long)

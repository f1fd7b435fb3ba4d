/*
 * Declares four outcome values; no behavior is attached to them here.
 */
package ch.forwardslash.android.auth

enum class SavedConnectionDisposition {
    VERIFIED,
    RETRY,
    SIGN_IN,
    STALE,
}

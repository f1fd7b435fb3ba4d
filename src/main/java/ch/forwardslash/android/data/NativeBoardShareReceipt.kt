/*
 * A share result keyed by shareId, where every other field is nullable and defaults to null.
 */
package ch.forwardslash.android.data

data class NativeBoardShareReceipt(
    val shareId: String,
    val email: String? = null,
    val permission: String? = null,
    val delivery: String? = null,
    val active: Boolean? = null,
    val revoked: Boolean? = null,
)

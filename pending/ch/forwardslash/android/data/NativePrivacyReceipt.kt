/*
 * Records a request id with a status and a replay flag, either possibly absent.
 */
package ch.forwardslash.android.data

internal data class NativePrivacyReceipt(
    val requestId: String,
    val status: String?,
    val replayed: Boolean?,
)

/*
 * Groups a contact channel snapshot, a role string and the privacy request history.
 */
package ch.forwardslash.android.data

internal data class NativePrivacySnapshot(
    val contact: NativeContactChannelSnapshot,
    val role: String,
    val history: List<NativePrivacyRequest>,
)

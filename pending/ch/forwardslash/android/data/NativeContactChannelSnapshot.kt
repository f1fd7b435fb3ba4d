/*
 * Captures a contact's email and phone channels for one workspace and actor.
 */
package ch.forwardslash.android.data

data class NativeContactChannelSnapshot(
    val workspaceId: String,
    val actorId: String,
    val contactId: String,
    val name: String?,
    val exists: Boolean,
    val emails: List<NativeContactChannel>,
    val phones: List<NativeContactChannel>
) {
    /**
     * Maps "emails" or "phones" to its list; any other kind throws IllegalStateException.
     */
    fun entries(kind: String): List<NativeContactChannel> =
        when (kind) {
            "emails" -> emails
            "phones" -> phones
            else -> error("Unsupported channel kind.")
        }
}

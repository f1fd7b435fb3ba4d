/*
 * Immutable record of one mailbox: string identity and state, sending and syncing flags, optional
 * sync times and lag.
 */
package ch.forwardslash.android.data

/**
 * As a data class, equality and copy() cover all fourteen properties.
 */
data class PersonalMailbox(
    val id: String,
    val provider: String,
    val name: String,
    val address: String?,
    val owner: String,
    val ownership: String,
    val state: String,
    val sending: Boolean,
    val syncing: Boolean,
    val lastSync: String?,
    val renewal: String?,
    val actions: Map<String, Boolean>,
    val lag: Long?,
    val folderErrorCount: Int,
)

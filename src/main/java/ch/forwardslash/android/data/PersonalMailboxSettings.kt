/*
 * Groups the mailbox list with an allowance flag and a per-provider boolean map.
 */
package ch.forwardslash.android.data

data class PersonalMailboxSettings(
    val mailboxes: List<PersonalMailbox>,
    val allowanceReached: Boolean,
    val providers: Map<String, Boolean>,
)

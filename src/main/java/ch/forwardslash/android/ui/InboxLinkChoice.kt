package ch.forwardslash.android.ui

/** One inbox link option: its type, id and display name. */
internal data class InboxLinkChoice(val type: String, val id: String, val name: String)

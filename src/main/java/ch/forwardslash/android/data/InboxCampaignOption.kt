/*
 * One campaign the inbox can be filtered by.
 */
package ch.forwardslash.android.data

data class InboxCampaignOption(val id: String, val name: String)

/*
 * A campaign a contact belongs to.
 */
package ch.forwardslash.android.data

data class ContactCampaign(val id: String, val name: String)

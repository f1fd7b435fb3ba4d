/*
 * One recipient of a page, with merge values as a string map and a revoked flag.
 */
package ch.forwardslash.android.data

data class NativePageRecipient(
    val id: String,
    val contactId: String?,
    val campaignId: String?,
    val url: String?,
    val values: Map<String, String>,
    val personal: PagePersonalAsset?,
    val revoked: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val views: Int?,
)

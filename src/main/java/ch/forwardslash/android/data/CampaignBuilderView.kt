/*
 * Holds the builder's whole state as one immutable value, compared field by field as a data class.
 */
package ch.forwardslash.android.data

/**
 * Every field has a default, so calling the constructor with no arguments gives an empty view that
 * is not loading, has no error and is not writable.
 */
data class CampaignBuilderView(
    val scope: CampaignBuilderScope? = null,
    val source: CampaignBuilderDraft? = null,
    val edit: CampaignBuilderEdit? = null,
    val choices: CampaignBuilderChoices? = null,
    val loading: Boolean = false,
    val pending: Boolean = false,
    val writable: Boolean = false,
    val dirty: Boolean = false,
    val held: Boolean = false,
    val needsRead: Boolean = false,
    val review: CampaignBuilderReview? = null,
    val error: String? = null,
    val message: String? = null,
    val expired: Boolean = false,
)

package ch.forwardslash.android.data

/** The open campaign's draft-generation state. [busy] marks a call in flight, [writable] whether
 *  drafts may be written, and [held] a hold on generation. [review] is the open batch being
 *  reviewed; [expired] says it must be regenerated. [error]/[message] carry text for the user. */
data class CampaignDraftView(
    val input: CampaignDraftInput? = null,
    val preview: CampaignRecipientPreview? = null,
    val drafts: CampaignGeneratedDrafts? = null,
    val busy: Boolean = false,
    val writable: Boolean = false,
    val held: Boolean = false,
    val needsRead: Boolean = false,
    val review: CampaignDraftReview? = null,
    val error: String? = null,
    val message: String? = null,
    val expired: Boolean = false,
)

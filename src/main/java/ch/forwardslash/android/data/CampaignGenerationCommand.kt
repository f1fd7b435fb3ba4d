/*
 * Pairs a generation request's inputs and serialized body with mutable progress flags that callers
 * update in place.
 */
package ch.forwardslash.android.data

/** A draft-generation request with its idempotency [key], plus its receipt and release/send state. */
internal class CampaignGenerationCommand(
    val anchor: CampaignPreparationAnchor,
    val input: CampaignDraftInput,
    val preview: CampaignRecipientPreview,
    val body: String,
    val key: String,
    val createdAt: Long,
) {
    /**
     * Null until a response is recorded.
     */
    var receipt: CampaignGenerationReceipt? = null
    var released = false
    var sent = false
}

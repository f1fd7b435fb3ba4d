/*
 * Holds one pending campaign command and tracks whether it was sent and which draft came back.
 */
package ch.forwardslash.android.data

internal data class CampaignCommand(
    val scope: CampaignBuilderScope,
    val source: CampaignBuilderDraft,
    val identity: String,
    val key: String,
    val body: String,
    val lifetime: () -> Boolean,
    var sent: Boolean = false,
    var receipt: CampaignBuilderDraft? = null,
)

package ch.forwardslash.android.data

/** Client-directed capabilities supplied by the server contract. */
class CampaignCapabilities(
    /** Whether the campaign canvas path is available. */
    val campaignCanvasV1: Boolean,
    /** Whether a test run may be requested. */
    val test: Boolean,
    /** Whether activation may be requested. */
    val activate: Boolean,
    /** Node kinds allowed in drafts. */
    draftNodeKinds: List<String>,
    /** Message-node capabilities. */
    val message: CampaignMessageCapabilities,
    /** Call-node capabilities. */
    val call: CampaignCallCapabilities,
) {
    /** Frozen view of the advertised node kinds. */
    val draftNodeKinds: List<String> = schemaFrozen(draftNodeKinds)
}

/*
 * Couples a token and epoch number with a team chat response publication.
 */
package ch.forwardslash.android.data

private data class CampaignTerminal(
    val token: String,
    val epoch: Long,
    val publication: NativeTeamChatResponsePublication,
)

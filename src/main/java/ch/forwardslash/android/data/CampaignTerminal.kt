/*
 * Couples a token and epoch number with a team chat response publication.
 */
package ch.forwardslash.android.data

internal data class CampaignTerminal(
    val token: String,
    val epoch: Long,
    val publication: NativeTeamChatResponsePublication,
)

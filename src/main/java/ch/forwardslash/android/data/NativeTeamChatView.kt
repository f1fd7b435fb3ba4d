/*
 * Immutable snapshot of team chat state, keyed by revision and phase; every other field has a
 * default, so a fresh view needs only those two.
 */
package ch.forwardslash.android.data

data class NativeTeamChatView(
    val revision: Long,
    val phase: NativeTeamChatPhase,
    val rail: List<NativeTeamChatConversation> = emptyList(),
    val messages: List<NativeTeamChatMessage> = emptyList(),
    val selectedId: String? = null,
    val next: Long? = null,
    val support: Boolean = false,
    // Search state.
    val query: String = "",
    val submittedQuery: String? = null,
    val hits: List<NativeTeamChatSearchHit>? = null,
    val searchError: Boolean = false
)

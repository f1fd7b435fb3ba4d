/*
 * Lists the six phases a team chat can report, from IDLE to EXPIRED.
 */
package ch.forwardslash.android.data

enum class NativeTeamChatPhase { IDLE, LOADING, READY, RETRY, DENIED, EXPIRED }

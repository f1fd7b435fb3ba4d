/*
 * A single-method interface that decides from a status code whether to commit, with the
 * publication passed as a lazy builder.
 */
package ch.forwardslash.android.data

internal fun interface NativeTeamChatResponseEligibility {
    fun commit(status: Int, publish: () -> NativeTeamChatResponsePublication?): Boolean
}

/*
 * Display text for a member: its name, or its userId when name is null.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeTeamChatMember

internal object MemberName : (NativeTeamChatMember) -> CharSequence {
    override fun invoke(member: NativeTeamChatMember): CharSequence = member.name ?: member.userId
}

/*
 * Groups a task snapshot with comment and activity lists, either of which may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardConversationSnapshot(
	val source: NativeBoardTaskSnapshot,
	val comments: List<NativeBoardComment>?,
	val activity: List<NativeBoardActivity>?,
)

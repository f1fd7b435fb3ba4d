/*
 * Issues presentation tokens and later checks whether a given token is still the newest one and
 * still matches the current view state.
 */
package ch.forwardslash.android.data

class NativeBoardConversationRenderGate {
	/**
	 * Only the token from the most recent capture is kept, so every earlier token then fails
	 * current.
	 */
	private var latest: NativeBoardConversationPresentation? = null

	fun capture(
		generation: Long,
		access: Long,
	): NativeBoardConversationPresentation =
		NativeBoardConversationPresentation(generation, access).also { latest = it }

	/**
	 * True only for the latest token while mounted and visible with unchanged numbers; capture(3,
	 * 1) then current(token, true, true, 3, 2) is false.
	 */
	fun current(
		token: NativeBoardConversationPresentation,
		mounted: Boolean,
		visible: Boolean,
		generation: Long,
		access: Long,
	): Boolean =
		latest == token && mounted && visible && token.generation == generation &&
			token.access == access
}

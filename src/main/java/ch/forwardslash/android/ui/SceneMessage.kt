/*
 * Messages a scene reports: readiness, a press at x and y, a burst strength, or an error with a
 * reason.
 */
package ch.forwardslash.android.ui

internal sealed interface SceneMessage {
    data object Ready : SceneMessage
    data class Press(val x: Float, val y: Float) : SceneMessage
    data class Burst(val strength: Float) : SceneMessage
    data class Error(val reason: String) : SceneMessage {
        /**
         * Only the exact reason "context-lost" is recoverable, and case matters.
         */
        val recoverable: Boolean get() = reason == "context-lost"
    }
}

/*
 * Lists the phases a welcome scene moves through.
 */
package ch.forwardslash.android.ui

enum class WelcomeSceneState {
    LOADING,
    READY,
    RESTORING,
    UNAVAILABLE,
}

/*
 * Lists the reasons a local key replay is refused, each with a stable code and a user-facing
 * message stating that nothing was sent.
 */
package ch.forwardslash.android.data

internal enum class NativeReplayRefusal(val code: String, val message: String) {
    EXPIRED(
        "LOCAL_KEY_REPLAY_EXPIRED",
        "No recovery request was sent. The original supported key is outside this client's conservative six-day replay window. Keep the original hold and review its actual current state before stopping local tracking.",
    ),
    INVALID_CLOCK(
        "LOCAL_KEY_REPLAY_CLOCK_INVALID",
        "No recovery request was sent. The original replay age cannot be verified because the clock changed or is invalid. Keep the original hold and use its current-state review/release path.",
    ),
    CHANGED_REQUEST(
        "LOCAL_KEY_REPLAY_CHANGED",
        "No recovery request was sent. This supported key belongs to different original request bytes or a different target. Recover only the unchanged original, or review its actual current state before stopping local tracking.",
    ),
    /**
     * Unlike the recovery cases, this message says no request of any kind was sent.
     */
    CAPACITY(
        "LOCAL_KEY_REPLAY_CAPACITY",
        "No request was sent. This session's original-key tracking is full. Existing original requests remain tracked; review current state before starting another session.",
    );

    /**
     * Wraps this refusal's code and message in an ApiResponse, passing 0 and null for the first
     * two arguments, so every constant yields the same shape.
     */
    fun response() = ApiResponse(0, null, code, message)
}

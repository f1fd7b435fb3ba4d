/*
 * Immutable webhook result that pairs a required id with an optional signing secret.
 */
package ch.forwardslash.android.data

data class WebhookReceipt(
    val id: String,
    val signingSecret: String? = null,
)

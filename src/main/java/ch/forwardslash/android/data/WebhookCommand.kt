/*
 * Immutable webhook command value; only baseline has a default, which is null.
 */
package ch.forwardslash.android.data

data class WebhookCommand(
    val action: String,
    val id: String?,
    val url: String?,
    val events: List<String>,
    val key: String?,
    val baseline: NativeWebhook? = null,
)

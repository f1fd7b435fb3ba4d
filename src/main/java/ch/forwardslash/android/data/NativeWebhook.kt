/*
 * Holds one webhook's settings and delivery state; timestamps stay strings, and nullable ones may
 * be absent.
 */
package ch.forwardslash.android.data

data class NativeWebhook(
    val id: String,
    val url: String,
    val events: List<String>,
    val active: Boolean,
    val failureCount: Int,
    val disabledAt: String?,
    val createdAt: String,
    val lastDeliveredAt: String?,
    val lastFailedAt: String?,
)

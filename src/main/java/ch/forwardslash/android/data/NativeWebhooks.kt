/*
 * Groups a webhook list with a separate list of event names.
 */
package ch.forwardslash.android.data

data class NativeWebhooks(val items: List<NativeWebhook>, val events: List<String>)

/*
 * One form answer held as key, label and value, all non-null strings.
 */
package ch.forwardslash.android.data

data class InboxFormAnswer(
    val key: String,
    val label: String,
    val value: String,
)

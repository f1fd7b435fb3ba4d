/*
 * Pairs a body string with an Int cursor value.
 */
package ch.forwardslash.android.data

data class NativeTemplateInsert(
    val body: String,
    val cursor: Int
)

/*
 * Immutable contact channel with a required value and optional raw text.
 */
package ch.forwardslash.android.data

data class NativeContactChannel(
    val id: String,
    val value: String,
    val raw: String?,
    val type: String?,
    val primary: Boolean,
    val status: String?,
) {
    /**
     * Uses raw when it is non-null and otherwise falls back to value.
     */
    val input: String
        get() = raw ?: value
}

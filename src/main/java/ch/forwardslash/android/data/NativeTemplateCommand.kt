/*
 * Bundles one template action with its source, kind, inputs and attempt.
 */
package ch.forwardslash.android.data

data class NativeTemplateCommand(
    val action: String,
    val source: String,
    val kind: String,
    val original: NativeTemplateItem?,
    val payload: String?,
    val key: String?,
    val attempt: String
) {
    /**
     * True only when key is non-null.
     */
    fun getCanReplay(): Boolean = key != null
}

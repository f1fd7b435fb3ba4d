/*
 * Holds editable name, subject and body alongside source, kind and an optional original item.
 */
package ch.forwardslash.android.data

data class NativeTemplateDraft(
    val source: String,
    val kind: String,
    val original: NativeTemplateItem?,
    val name: String,
    val subject: String,
    val body: String
)

/*
 * Holds a template's subject and body text as plain strings.
 */
package ch.forwardslash.android.data

data class NativeTemplatePreview(val subject: String, val body: String)

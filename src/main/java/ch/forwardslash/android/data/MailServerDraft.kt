/*
 * Server settings value where host and username default to empty, while port and tls must be given
 * as strings.
 */
package ch.forwardslash.android.data

data class MailServerDraft(val host: String = "", val port: String, val tls: String, val username: String = "")

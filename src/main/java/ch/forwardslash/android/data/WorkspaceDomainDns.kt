/*
 * One DNS record's type, host and value, with an optional validity flag.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainDns(
    val type: String,
    val host: String,
    val value: String,
    val valid: Boolean?,
)

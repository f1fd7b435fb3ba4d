/*
 * Describes one organization setting: key, group, label, type, string-pair options, secrecy and
 * required role.
 */
package ch.forwardslash.android.data

import kotlin.Pair

data class OrganizationSettingDefinition(
    val key: String,
    val group: String,
    val label: String,
    val description: String?,
    val type: String,
    val options: List<Pair<String, String>>,
    val secret: Boolean,
    val requiredRole: String,
)

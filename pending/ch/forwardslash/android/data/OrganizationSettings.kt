/*
 * Bundles setting definitions, a role string and setting values keyed by string.
 */
package ch.forwardslash.android.data

data class OrganizationSettings(
    val definitions: List<OrganizationSettingDefinition>,
    val role: String,
    val values: Map<String, OrganizationSettingValue>,
)

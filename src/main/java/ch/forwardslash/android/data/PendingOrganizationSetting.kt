/*
 * Pairs a setting definition with an untyped value and idempotency key.
 */
package ch.forwardslash.android.data

data class PendingOrganizationSetting(
    val definition: OrganizationSettingDefinition,
    val value: Any,
    val idempotencyKey: String,
)

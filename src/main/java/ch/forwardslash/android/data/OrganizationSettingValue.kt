/*
 * Holds a setting's untyped value along with its secret and override flags.
 */
package ch.forwardslash.android.data

data class OrganizationSettingValue(
    val value: Any?,
    val secret: Boolean,
    val `override`: Boolean,
)

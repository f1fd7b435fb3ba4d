/*
 * Immutable description of one setting field; every property except key and label has a default.
 */
package ch.forwardslash.android.data

data class PageSettingField(
    val key: String,
    val label: String,
    val fallback: Any = "",
    val choices: List<String> = emptyList(),
    val max: Int = 2048,
    val ownerOnly: Boolean = false,
)

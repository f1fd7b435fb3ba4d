/*
 * An automation rule made of a trigger, an action, an on/off flag, string settings and an optional
 * id.
 */
package ch.forwardslash.android.data

data class AutomationRule(
    val id: String?,
    val trigger: String,
    val action: String,
    val enabled: Boolean,
    val config: Map<String, String>,
)

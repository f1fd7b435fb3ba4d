/*
 * An automation rule made of a trigger, an action, an on/off flag, string settings and an optional
 * id.
 */
package ch.forwardslash.android.data

import kotlin.Throws
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AutomationRule(
    val id: String?,
    val trigger: String,
    val action: String,
    val enabled: Boolean,
    val config: Map<String, String>,
)

/*
 * Converts automation rules between JSON and AutomationRule values. parseAutomationRules accepts
 * several response shapes and quietly skips malformed entries. automationRulePayload rejects
 * unsupported trigger and action pairs, and enabled rules missing required config, before it
 * builds the request object.
 */
fun parseAutomationRules(body: JSONObject?): List<AutomationRule> {
    // A null body yields an empty list, and a body without a "data" object is searched directly.
    val data = body?.optJSONObject("data") ?: body ?: return emptyList()
    val array = data.optJSONArray("rules")
        ?: data.optJSONArray("automations")
        ?: data.findRuleArray()
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // optString gives "" for a missing key, so an entry without a trigger or action is
            // skipped instead of failing the whole parse.
            val trigger = item.optString("trigger").takeIf(String::isNotBlank) ?: continue
            val action = item.optString("action").takeIf(String::isNotBlank) ?: continue
            val config = item.optJSONObject("config") ?: JSONObject()
            add(
                AutomationRule(
                    id = item.optString("id").takeIf(String::isNotBlank),
                    trigger = trigger,
                    action = action,
                    enabled = item.optBoolean("enabled", false),
                    config = config.keys().asSequence()
                        .mapNotNull { key -> config.optString(key).takeIf(String::isNotBlank)?.let { key to it } }
                        .toMap()
                )
            )
        }
    }
}

// Falls back to a rule list wrapped in a nested "data" object.
private fun JSONObject.findRuleArray(): JSONArray? =
    optJSONObject("data")?.let { nested ->
        nested.optJSONArray("rules") ?: nested.optJSONArray("automations")
    }

@Throws(JSONException::class)
fun automationRulePayload(rule: AutomationRule): JSONObject {
    val allowedActions = mapOf(
        "form_submission" to setOf("create_task", "sequence_enroll"),
        "email_bounce" to setOf("suppress"),
        "status_change" to setOf("create_task", "sequence_enroll")
    )
    // Each require throws IllegalArgumentException carrying its message; for example, email_bounce
    // with create_task fails here.
    require(rule.trigger in allowedActions && rule.action in allowedActions.getValue(rule.trigger))
    {
        "Choose a supported trigger and action."
    }
    // These checks apply only to enabled rules, so a disabled rule may be saved with empty config.
    require(!rule.enabled || rule.action != "sequence_enroll" || !rule.config["agentId"].isNullOrBlank())
    { "Enter an agent ID before enabling sequence enrollment." }
    require(!rule.enabled || rule.action != "create_task" || !rule.config["taskTitle"].isNullOrBlank()) {
        "Enter a task title before enabling task creation."
    }
    require(!rule.enabled || rule.trigger != "status_change" || !rule.config["statusId"].isNullOrBlank()) {
        "Enter a status ID before enabling this trigger."
    }
    require(!rule.enabled || rule.trigger != "form_submission" || !rule.config["formId"].isNullOrBlank()) {
        "Enter a form ID before enabling this trigger."
    }

    val configPayload = JSONObject()
    // Only these four keys are sent, trimmed; whitespace-only values and any other config entries
    // are left out.
    listOf("agentId", "statusId", "formId", "taskTitle").forEach { key ->
        rule.config[key]?.trim()?.takeIf(String::isNotEmpty)?.let { configPayload.put(key, it) }
    }
    return JSONObject()
        .put("trigger", rule.trigger)
        .put("action", rule.action)
        .put("enabled", rule.enabled)
        .put("config", configPayload)
        .also { payload -> rule.id?.let { payload.put("id", it) } }
}

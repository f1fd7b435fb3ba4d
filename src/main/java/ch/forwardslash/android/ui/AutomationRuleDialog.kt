/*
 * Shows a dialog for creating or editing an automation rule, with its trigger, action, enabled
 * flag and per-action or per-trigger IDs held in Compose state. When a rule id is given, the rule
 * is fetched off the main thread and copied into that state before saving is allowed. Choosing a
 * trigger narrows the actions offered through RuleMenu. The save button packs the chosen action's
 * setting into a JSON string and sends a create or update request, reporting an expired session,
 * success or failure through the callbacks and an error banner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.AutomationRule
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseAutomationRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import org.json.JSONObject

@Composable
fun AutomationRuleDialog(
  api: ForwardslashApi,
  ruleId: String?,
  onSessionExpired: () -> Unit,
  onDismiss: () -> Unit,
  onSaved: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  // Every field is keyed on ruleId, so opening the dialog for another rule, or switching from edit
  // to add, discards the old values and starts again from these defaults.
  var trigger by remember(ruleId) { mutableStateOf("form_submission") }
  var action by remember(ruleId) { mutableStateOf("create_task") }
  var enabled by remember(ruleId) { mutableStateOf(false) }
  var agentId by remember(ruleId) { mutableStateOf("") }
  var statusId by remember(ruleId) { mutableStateOf("") }
  var formId by remember(ruleId) { mutableStateOf("") }
  var taskTitle by remember(ruleId) { mutableStateOf("") }
  var error by remember(ruleId) { mutableStateOf<String?>(null) }
  var saving by remember(ruleId) { mutableStateOf(false) }
  // Loading starts true only when editing, which keeps the save button disabled until the fetch
  // below finishes.
  var loading by remember(ruleId) { mutableStateOf(ruleId != null) }

  LaunchedEffect(ruleId) {
    if (ruleId == null) {
      return@LaunchedEffect
    }
    // The fetch runs on the IO dispatcher, and the rule is then picked by id from the parsed list;
    // a failed response and an id absent from the list both leave rule null.
    val response = withContext(Dispatchers.IO) { api.listModule("Automations") }
    // A 401 notifies the caller but does not return, so the load error below is still set and
    // loading is still left on.
    if (response.status == 401) onSessionExpired()
    val rule =
      if (response.isSuccess) {
        parseAutomationRules(response.body).firstOrNull { it.id == ruleId }
      } else {
        null
      }
    if (rule == null) {
      error = response.message ?: "The automation rule could not be loaded."
    } else {
      trigger = rule.trigger
      action = rule.action
      enabled = rule.enabled
      agentId = rule.config["agentId"].orEmpty()
      statusId = rule.config["statusId"].orEmpty()
      formId = rule.config["formId"].orEmpty()
      taskTitle = rule.config["taskTitle"].orEmpty()
    }
    // Cleared only once the rule has been copied in, so a failed load keeps saving disabled and
    // shows the error banner.
    loading = rule == null
  }

  // Recomputed from trigger on each recomposition and must match the allowed sets in the trigger
  // callback below; email_bounce and any unknown trigger offer only suppress.
  val availableActions =
    when (trigger) {
      "form_submission" -> listOf("sequence_enroll", "create_task")
      "status_change" -> listOf("create_task", "sequence_enroll")
      else -> listOf("suppress")
    }

  AlertDialog(
    onDismissRequest = { if (!saving) onDismiss() },
    title = {
      Text(if (ruleId == null) "Add automation rule" else "Edit automation rule")
    },
    text = {
      Column(
        Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          "Rules act on workspace-wide records. New rules start disabled; review trigger, action, and required configuration before enabling.",
          style = MaterialTheme.typography.bodySmall,
        )
        RuleMenu("Trigger", trigger, listOf("form_submission", "status_change", "email_bounce")) {
          trigger = it
          // Reset the action when it isn't valid for the new trigger.
          val allowed =
            when (it) {
              "form_submission" -> setOf("sequence_enroll", "create_task")
              "status_change" -> setOf("create_task", "sequence_enroll")
              else -> setOf("suppress")
            }
          // For example, with action sequence_enroll, picking email_bounce gives suppress; with
          // suppress, picking status_change gives create_task. An action still valid for the new
          // trigger is kept.
          if (action !in allowed) {
            action = if (it == "email_bounce") "suppress" else "create_task"
          }
        }
        RuleMenu("Action", action, availableActions) { action = it }
        FsCheckbox("Enabled", enabled, { enabled = it })
        // Each input is cut to a maximum length, 200 or 300 characters, as it is typed; hidden
        // fields keep their values when the action or trigger changes.
        if (action == "sequence_enroll") {
          OutlinedTextField(
            value = agentId,
            onValueChange = { agentId = it.take(200) },
            label = { Text("Agent ID") },
            singleLine = true,
          )
        }
        if (action == "create_task") {
          OutlinedTextField(
            value = taskTitle,
            onValueChange = { taskTitle = it.take(300) },
            label = { Text("Task title") },
            singleLine = true,
          )
        }
        if (trigger == "status_change") {
          OutlinedTextField(
            value = statusId,
            onValueChange = { statusId = it.take(200) },
            label = { Text("Status option ID") },
            singleLine = true,
          )
        }
        if (trigger == "form_submission") {
          OutlinedTextField(
            value = formId,
            onValueChange = { formId = it.take(200) },
            label = { Text("Form ID") },
            singleLine = true,
          )
        }
        if (loading) {
          Text("Loading rule…")
        }
        error?.let { FsBanner(it, isError = true) }
      }
    },
    confirmButton = {
      FsButton(
        if (saving) "Saving…" else if (ruleId == null) "Create rule" else "Save rule",
        enabled = !saving && !loading,
        onClick = {
        // Guards against a second tap before recomposition disables the button; saving is set
        // before the coroutine starts, so the dialog cannot be dismissed mid-request.
        if (saving || loading) return@FsButton
        saving = true
        scope.launch {
          // Only the active action's setting goes into config, and suppress sends an empty object;
          // statusId and formId are passed as separate arguments whatever the trigger.
          val config =
            when (action) {
              "sequence_enroll" -> buildJsonObject { put("agentId", agentId) }.toString()
              "create_task" -> buildJsonObject { put("taskTitle", taskTitle) }.toString()
              else -> "{}"
            }
          val response =
            withContext(Dispatchers.IO) {
              if (ruleId == null) {
                createAutomationRule(api, trigger, action, enabled, config, statusId, formId)
              } else {
                updateAutomationRule(api, ruleId, trigger, action, enabled, config, statusId, formId)
              }
            }
          // Every branch clears saving so the buttons and dismissal work again; on failure the
          // dialog stays open with the message shown in the banner.
          if (response.status == 401) {
            saving = false
            onSessionExpired()
          } else if (response.isSuccess) {
            saving = false
            onSaved()
          } else {
            error = response.message ?: "The automation rule could not be saved."
            saving = false
          }
        }
      })
    },
    dismissButton = {
      TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") }
    },
  )
}

@Composable
private fun RuleMenu(
  label: String,
  value: String,
  options: List<String>,
  onSelect: (String) -> Unit,
) {
  // The open state is keyed on label, so each menu tracks its own expansion.
  var expanded by remember(label) { mutableStateOf(false) }
  Box {
    // Underscores are turned into spaces only for display; onSelect always receives the raw option
    // value.
    TextButton(
      onClick = { expanded = true },
      modifier = Modifier.fillMaxWidth(),
    ) { Text("$label: ${value.replace('_', ' ')}") }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
      for (option in options) {
        DropdownMenuItem(
          text = { Text(option.replace('_', ' ')) },
          onClick = {
            onSelect(option)
            expanded = false
          },
        )
      }
    }
  }
}

private fun createAutomationRule(
  api: ForwardslashApi,
  trigger: String,
  action: String,
  enabled: Boolean,
  config: String,
  statusId: String,
  formId: String,
): ApiResponse = updateAutomationRule(api, null, trigger, action, enabled, config, statusId, formId)

/** Saves the rule (a new one when ruleId is null); config is the action's setting as JSON object text. */
private fun updateAutomationRule(
  api: ForwardslashApi,
  ruleId: String?,
  trigger: String,
  action: String,
  enabled: Boolean,
  config: String,
  statusId: String,
  formId: String,
): ApiResponse {
  val settings = JSONObject(config).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
  return api.saveAutomationRule(
    AutomationRule(ruleId, trigger, action, enabled, settings + mapOf("statusId" to statusId, "formId" to formId)),
    UUID.randomUUID().toString(),
  )
}

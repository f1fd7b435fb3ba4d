/*
 * Compose fields edit a campaign draft stored as JSON strings inside CampaignBuilderEdit: the
 * orchestration steps, the audience policy and the canvas. Each change parses the relevant string,
 * mutates the JSONObject and serializes it again through campaignJsonEdit, which also drops draft
 * number text for steps, nodes, filter slots or edges that no longer exist. Number inputs keep the
 * exact text typed under a path key such as step:<id>:wait, so an invalid entry stays visible with
 * an error while the JSON keeps its last valid value. The composables render only from the edit
 * they receive, so a returned edit appears once the caller passes it back in.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CampaignBuilderChoices
import ch.forwardslash.android.data.CampaignBuilderEdit
import ch.forwardslash.android.data.campaignKeys

import java.math.BigDecimal
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Step kinds offered by the orchestration form; each kind may appear at most once among the steps,
 * which the Kind and Add step choices enforce.
 */
val campaignStepKinds = listOf(
    "landing_page", "form", "email", "calling_list", "call_script", "follow_up", "webinar", "event",
)
/**
 * In campaignJsonEdit, only the "task" and "filter" node kinds add number keys beyond a node's x
 * and y.
 */
val campaignNodeKinds = listOf(
    "list", "email", "message", "call", "page", "youtube", "booking", "research", "task", "filter",
)
val campaignFilterOps = listOf(
    "eq", "neq", "contains", "not_contains", "starts_with", "ends_with", "gt", "gte", "lt", "lte",
    "in", "not_in", "is_null", "is_not_null", "is_true", "is_false",
)

/**
 * Dropdown over (id, label) pairs that reports the chosen id through change; whether it is open
 * lives only in this composable's remembered state.
 */
@Composable
fun CampaignChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        FsOutlinedButton({ expanded = true }, enabled = enabled) {
            // A value with no matching option still shows its raw id, so saved ids missing from
            // the options stay visible.
            Text("$label: ${options.firstOrNull { it.first == value }?.second ?: value}")
        }
        DropdownMenu(expanded, { expanded = false }) {
            // Every option becomes a menu item, so pickers without keyboard entry can still reach
            // any choice.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.second) }, onClick = {
                    expanded = false
                    change(option.first)
                })
            }

        }
    }
}

/**
 * Full-width outlined text field that passes every keystroke straight to change, with no
 * validation of its own.
 */
@Composable
fun CampaignText(
    label: String,
    value: String,
    enabled: Boolean,
    change: (String) -> Unit,
) = OutlinedTextField(
    value = value,
    onValueChange = change,
    modifier = Modifier.fillMaxWidth(),
    enabled = enabled,
    label = { Text(label) },
)

@Composable
fun CampaignToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Switch(checked, change, enabled = enabled)
    Text(label)
}

/**
 * Applies mutate to the orchestration, audience or canvas JSON, returns a copy of edit holding the
 * new string, and prunes number drafts. Within the chosen part's key scopes, a numericText or
 * numericErrors key survives only if the mutated JSON still has a matching field; keys outside
 * those scopes pass through unchanged. For example, deleting step s2 drops step:s2:wait but leaves
 * audience:amount alone.
 */
fun campaignJsonEdit(
    edit: CampaignBuilderEdit,
    part: String,
    mutate: (JSONObject) -> Unit,
): CampaignBuilderEdit {
    val source = when (part) {
        "orchestration" -> edit.orchestration
        "audience" -> edit.audiencePolicy
        else -> edit.canvas ?: error("No canvas")
    }
    val root = JSONObject(source)
    mutate(root)
    val updated = root.toString()
    val nextEdit = when (part) {
        "orchestration" -> edit.copy(orchestration = updated)
        "audience" -> edit.copy(audiencePolicy = updated)
        else -> edit.copy(canvas = updated)
    }
    // Collects every number key that can still point at a field in the mutated JSON.
    val live = mutableSetOf<String>()
    val scopes = if (part == "orchestration") {
        val steps = root.getJSONArray("steps")
        for (index in 0 until steps.length()) {
            val id = steps.getJSONObject(index).getString("id")
            live += "step:$id:wait"
        }
        // Every step keeps its wait key whatever its kind, so only removed step ids lose draft
        // text.
        listOf("step:")
    } else if (part == "audience") {
        live += "audience:amount"
        listOf("audience:")
    } else {
        val nodes = root.getJSONArray("nodes")
        for (index in 0 until nodes.length()) {
            val node = nodes.getJSONObject(index)
            val id = node.getString("id")
            live += "node:$id:x"
            live += "node:$id:y"
            if (node.getString("kind") == "task") live += "node:$id:due"
            if (node.getString("kind") == "filter") {
                val filter = node.getJSONObject("config").getJSONObject("filter")
                // Walks the nested and/or groups of a filter, extending the index path at each
                // level; a leaf with a numeric value gives a key such as filter:n1:0.2:value, and
                // a top-level leaf gives filter:n1::value.
                fun numbers(value: JSONObject, prefix: List<Int>) {
                    // "and" is checked before "or", so an object holding both is walked only
                    // through "and".
                    val child = listOf("and", "or").firstOrNull(value::has)
                    if (child != null) {
                        val array = value.getJSONArray(child)
                        for (childIndex in 0 until array.length()) {
                            numbers(array.getJSONObject(childIndex), prefix + childIndex)
                        }
                    } else if (value.opt("value") is Number) live += "filter:$id:${prefix.joinToString(".")}:value"
                }
                numbers(filter, emptyList())
            }
        }
        val edges = root.getJSONArray("edges")
        for (index in 0 until edges.length()) {
            val edge = edges.getJSONObject(index)
            // Only edges whose timing kind is "delay" keep a delay key.
            if (edge.getJSONObject("timing").getString("kind") == "delay") live += "edge:${edge.getString("id")}:delay"
        }
        if (root.optJSONObject("preset") != null) live += "preset:version"
        listOf("node:", "filter:", "edge:", "preset:")
    }
    // Out-of-scope keys map to themselves; in-scope keys map to null, and are therefore dropped,
    // unless they are live.
    return campaignRemapNumbers(nextEdit) { path ->
        if (scopes.any(path::startsWith)) path.takeIf { it in live } else path
    }
}

/**
 * Renames or drops each key of numericText and numericErrors using map; a null result removes the
 * entry, and the draft text itself is never altered.
 */
fun campaignRemapNumbers(
    edit: CampaignBuilderEdit,
    map: (String) -> String?,
): CampaignBuilderEdit = edit.copy(
    numericText = edit.numericText.mapNotNull { (k, v) -> map(k)?.let { it to v } }.toMap(),
    numericErrors = edit.numericErrors.mapNotNull(map).toSet(),
)

/**
 * Remaps the filter-number keys of one node after a filter slot changes. On removal,
 * keys under the removed slot are dropped and later siblings shift down by one;
 * otherwise keys under the slot move one level deeper, at index 0.
 */
fun campaignFilterNumberPaths(
    edit: CampaignBuilderEdit,
    nodeId: String,
    path: List<Int>,
    remove: Boolean,
): CampaignBuilderEdit {
    // Keys are read as filter:<nodeId>:<dot-separated indexes>:value, matching the paths written
    // in campaignJsonEdit.
    val prefix = "filter:$nodeId:"
    return campaignRemapNumbers(edit) { key ->
        if (!key.startsWith(prefix) || !key.endsWith(":value")) return@campaignRemapNumbers key
        val encoded = key.removePrefix(prefix).removeSuffix(":value")
        // An empty index list stands for a filter whose root is the condition itself.
        val old = if (encoded.isEmpty()) emptyList() else encoded.split('.')
        val oldNumbers = old.mapNotNull(String::toIntOrNull)
        // Keys with any non-numeric segment are kept as they are.
        if (oldNumbers.size != old.size) return@campaignRemapNumbers key
        val next = when {
            // Removing path [1] drops 1 and 1.0; an empty path matches every key, so all of this
            // node's filter keys are dropped.
            remove && oldNumbers.take(path.size) == path -> null
            // A later sibling under the same parent moves down one index: removing [0,1] turns 0.3
            // into 0.2 and leaves 0.0 and 1.3 unchanged.
            remove && path.isNotEmpty() &&
                oldNumbers.size >= path.size &&
                oldNumbers.take(path.size - 1) == path.dropLast(1) &&
                oldNumbers[path.lastIndex] > path.last() ->
                oldNumbers.toMutableList().also { it[path.lastIndex] -= 1 }
            // Wrapping slot [1] in a new group moves 1.2 to 1.0.2, since the old content becomes
            // child 0 of the new group.
            !remove && oldNumbers.take(path.size) == path ->
                path + 0 + oldNumbers.drop(path.size)
            else -> oldNumbers
        }
        next?.let { prefix + it.joinToString(".") + ":value" }
    }
}

/**
 * Parses raw for the field under key, calls apply with the parsed value only when parsing
 * succeeds, and always records raw as the field's draft text. A failed parse leaves the JSON as it
 * was and adds key to numericErrors; a success removes it. apply runs before the text is recorded,
 * so pruning inside apply cannot remove this key's new text.
 */
fun campaignNumericEdit(
    edit: CampaignBuilderEdit,
    key: String,
    raw: String,
    integer: Boolean,
    nullable: Boolean = false,
    apply: (Any) -> CampaignBuilderEdit,
): CampaignBuilderEdit {
    // An empty entry becomes JSON null only for nullable fields; otherwise it fails the pattern
    // and counts as an error.
    val value = if (nullable && raw.isEmpty()) JSONObject.NULL else runCatching {
        // The pattern accepts plain JSON number syntax only: "01", "+1", "1." and ".5" are
        // rejected.
        require(Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?").matches(raw))
        val parsed = BigDecimal(raw)
        // The decimal must equal its double exactly: "0.1" passes because BigDecimal.valueOf(0.1)
        // is 0.1, while "0.10000000000000001" rounds to the same double and is rejected.
        require(parsed.toDouble().isFinite() && parsed.compareTo(BigDecimal.valueOf(parsed.toDouble())) == 0) {
            "This number cannot survive the Android JSON boundary unchanged."
        }
        if (integer) {
            // "5.00" strips to 5 with scale 0 and is accepted as an integer, "5.5" is not, and
            // longValueExact throws for values outside Long, which also ends as an error.
            require(parsed.stripTrailingZeros().scale() <= 0)
            parsed.longValueExact()
        } else parsed
    }.getOrNull()
    val next = value?.let(apply) ?: edit
    return next.copy(
        numericText = next.numericText + (key to raw),
        numericErrors = if (value == null) next.numericErrors + key else next.numericErrors - key,
    )
}

/**
 * Text field for one number that shows the draft text from edit when present, otherwise the JSON
 * value, with JSON null shown as empty.
 */
@Composable
fun CampaignNumber(
    label: String,
    edit: CampaignBuilderEdit,
    key: String,
    value: Any,
    enabled: Boolean,
    integer: Boolean = true,
    nullable: Boolean = false,
    change: (CampaignBuilderEdit) -> Unit,
    apply: (Any) -> CampaignBuilderEdit,
) {
    val display = edit.numericText[key] ?: if (value == JSONObject.NULL) "" else value.toString()
    CampaignText(label, display, enabled) { next ->
        change(campaignNumericEdit(edit, key, next, integer, nullable, apply))
    }
    if (key in edit.numericErrors) {
        // The message follows integer and nullable, for example "Enter a complete whole number."
        // for the default settings.
        Text("Enter a complete ${if (integer) "whole " else ""}number${if (nullable) " or leave blank" else ""}.")
    }
}

/**
 * Parses a JSON array string whose elements must all be objects, as used for the choice lists.
 */
private fun rows(raw: String): List<JSONObject> {
    val array = JSONArray(raw)
    return (0 until array.length()).map(array::getJSONObject)
}

@Composable
fun CampaignOrchestrationFields(
    edit: CampaignBuilderEdit,
    choices: CampaignBuilderChoices?,
    enabled: Boolean,
    change: (CampaignBuilderEdit) -> Unit,
) {
    // Each control rebuilds its edit from the edit passed in on this render, through
    // campaignJsonEdit on the orchestration part.
    fun set(mutate: (JSONObject) -> Unit) = change(campaignJsonEdit(edit, "orchestration", mutate))
    val value = JSONObject(edit.orchestration)
    Text("Orchestration")
    val people = choices?.let { rows(it.people) }.orEmpty()
    val owner = value.opt("ownerId") as? String ?: ""
    CampaignChoice(
        "Owner",
        owner,
        listOf("" to "Unassigned") + people.map { it.getString("id") to (it.opt("name")?.takeIf { n -> n != JSONObject.NULL }?.toString() ?: it.getString("id")) },
        enabled,
    ) { next -> set { json -> json.put("ownerId", next.ifEmpty { JSONObject.NULL }) } }
    // An owner id absent from the people list is kept and reported, not cleared.
    if (owner.isNotEmpty() && people.none { it.getString("id") == owner }) {
        Text("Saved owner unavailable: $owner (preserved)")
    }
    val team = value.getJSONArray("teamMemberIds").let { array -> (0 until array.length()).map(array::getString) }
    Text("Team (${team.size}/50)")
    team.forEach { id ->
        Row {
            Text(id)
            TextButton(onClick = { set { it.put("teamMemberIds", JSONArray(team.filterNot { m -> m == id })) } }, enabled = enabled) { Text("Remove") }
        }
    }
    // Only people not already on the team are offered, and the picker is disabled at 50 members.
    CampaignChoice("Add team member", "", listOf("" to "Choose") + people.filterNot { it.getString("id") in team }.map { it.getString("id") to it.getString("id") }, enabled && team.size < 50) { next ->
        if (next.isNotEmpty()) set { it.put("teamMemberIds", JSONArray(team + next)) }
    }
    val linked = value.optJSONObject("linkedSequence")
    val sequences = choices?.let { rows(it.sequences) }.orEmpty()
    CampaignChoice(
        "Linked sequence",
        linked?.getString("id") ?: "",
        listOf("" to "None") + sequences.map { it.getString("id") to it.getString("name") },
        enabled,
    ) { next ->
        set { json ->
            json.put("linkedSequence", next.takeIf(String::isNotEmpty)?.let { id ->
                sequences.first { it.getString("id") == id }.let { row ->
                    JSONObject().put("id", row.get("id")).put("name", row.get("name"))
                        .put("version", row.get("version")).put("status", row.get("status"))
                        .put("activeRevisionId", row.get("activeRevisionId"))
                }
            } ?: JSONObject.NULL)
        }
    }
    if (linked != null) Text("Saved sequence ${linked.getString("name")} v${linked.getLong("version")} - ${linked.getString("status")}; retained until explicitly replaced.")
    val steps = value.getJSONArray("steps")
    val known = (0 until steps.length()).map { steps.getJSONObject(it).getString("kind") }
    for (index in 0 until steps.length()) {
        val step = steps.getJSONObject(index)
        Text("Step ${index + 1}: ${step.getString("kind")} (${step.getString("id")})")
        // Offering only the current kind plus kinds no other step uses keeps step kinds unique.
        CampaignChoice("Kind", step.getString("kind"), campaignStepKinds.filter { it == step.getString("kind") || it !in known }.map { it to it }, enabled) { next ->
            set { it.getJSONArray("steps").getJSONObject(index).put("kind", next) }
        }
        CampaignChoice("Condition", step.getString("condition"), listOf("always", "if_opened", "if_not_replied", "manual_review").map { it to it }, enabled) { next ->
            set { it.getJSONArray("steps").getJSONObject(index).put("condition", next) }
        }
        // apply calls campaignJsonEdit directly rather than set, because CampaignNumber wraps the
        // result with the draft text and passes it to change itself.
        CampaignNumber("Wait days (0-365)", edit, "step:${step.getString("id")}:wait", step.get("waitDays"), enabled, change = change) { next ->
            campaignJsonEdit(edit, "orchestration") { json -> json.getJSONArray("steps").getJSONObject(index).put("waitDays", next) }
        }
        CampaignToggle("Enabled", step.getBoolean("enabled"), enabled) { next ->
            set { it.getJSONArray("steps").getJSONObject(index).put("enabled", next) }
        }
        Row {
            // Swaps the step with the one above; disabled for the first step, so index - 1 is
            // never negative.
            TextButton(onClick = { set { json -> json.getJSONArray("steps").let { val previous = it.get(index - 1); it.put(index - 1, it.get(index)); it.put(index, previous) } } }, enabled = enabled && index > 0) { Text("Up") }
            // The last remaining step cannot be deleted.
            TextButton(onClick = { set { it.getJSONArray("steps").remove(index) } }, enabled = enabled && steps.length() > 1) { Text("Delete") }
        }
    }
    val available = campaignStepKinds.filter { kind -> (0 until steps.length()).none { steps.getJSONObject(it).getString("kind") == kind } }
    // Adding is limited to 12 steps and to unused kinds; a new step gets a random step_ id,
    // condition always, zero wait days, and is enabled.
    CampaignChoice("Add step", "", listOf("" to "Choose kind") + available.map { it to it }, enabled && steps.length() < 12) { kind ->
        if (kind.isNotEmpty()) set { it.getJSONArray("steps").put(JSONObject().put("id", "step_${UUID.randomUUID()}").put("kind", kind).put("condition", "always").put("waitDays", 0).put("enabled", true)) }
    }
}

@Composable
fun CampaignAudienceFields(
    edit: CampaignBuilderEdit,
    choices: CampaignBuilderChoices?,
    enabled: Boolean,
    change: (CampaignBuilderEdit) -> Unit,
) {
    // Each control rebuilds its edit from the edit passed in on this render, through
    // campaignJsonEdit on the audience part.
    fun set(mutate: (JSONObject) -> Unit) = change(campaignJsonEdit(edit, "audience", mutate))
    val value = JSONObject(edit.audiencePolicy)
    val recent = value.getJSONObject("recentContact")
    Text("Audience policy v${value.getLong("version")}")
    Text("Saved metadata is preserved. A content change advances the version and clears server update metadata.")
    CampaignToggle("Exclude recently contacted", recent.getBoolean("enabled"), enabled) { next ->
        set { it.getJSONObject("recentContact").put("enabled", next) }
    }
    CampaignNumber("Recent contact amount (1-365)", edit, "audience:amount", recent.get("amount"), enabled, change = change) { next ->
        campaignJsonEdit(edit, "audience") { it.getJSONObject("recentContact").put("amount", next) }
    }
    CampaignChoice("Unit", recent.getString("unit"), listOf("days", "months").map { it to it }, enabled) { next ->
        set { it.getJSONObject("recentContact").put("unit", next) }
    }
    var kind by remember { mutableStateOf("excludedListIds") }
    // Keying the page on kind resets it to 0 whenever another exclusion list is chosen.
    var page by remember(kind) { mutableStateOf(0) }
    CampaignChoice("Exclusions", kind, listOf("excludedListIds" to "Lists", "excludedContactIds" to "Contacts", "excludedCompanyIds" to "Companies"), true) { kind = it }
    val values = value.getJSONArray(kind)
    // Lists allow up to 100 entries; contacts and companies up to 500.
    val limit = if (kind == "excludedListIds") 100 else 500
    Text("${values.length()} exclusions; duplicates and item order are preserved. Showing at most 25 items.")
    // Page p shows indexes 25p up to the smaller of 25p + 25 and the list length: page 1 of 30
    // items shows 26 to 30.
    for (index in page * 25 until minOf(values.length(), page * 25 + 25)) {
        CampaignText("Exclusion ${index + 1}", values.getString(index), enabled) { next ->
            set { it.getJSONArray(kind).put(index, next) }
        }
        TextButton(onClick = { set { it.getJSONArray(kind).remove(index) } }, enabled = enabled) { Text("Remove exclusion ${index + 1}") }
    }
    Row {
        TextButton(onClick = { page-- }, enabled = page > 0) { Text("Previous exclusions") }
        TextButton(onClick = { page++ }, enabled = (page + 1) * 25 < values.length()) { Text("Next exclusions") }
    }
    // values still has the old length here, so with 25 entries the page becomes 1, where the new
    // blank entry at index 25 is shown.
    TextButton(onClick = { set { it.getJSONArray(kind).put("") }; page = values.length() / 25 }, enabled = enabled && values.length() < limit) { Text("Add exclusion") }
    if (kind == "excludedListIds" && choices != null) {
        val available = rows(choices.lists)
        CampaignChoice("Add available list", "", listOf("" to "Choose") + available.map { it.getString("id") to it.getString("name") }, enabled && values.length() < limit) { next ->
            if (next.isNotEmpty()) set { it.getJSONArray(kind).put(next) }
        }
        // Ids already saved stay as editable text even when the available lists do not include
        // them.
        Text("Available lists: ${available.size} of ${choices.listTotal}; existing unavailable IDs remain editable.")
    }
    val decisions = value.getJSONObject("suggestionDecisions")
    // Decision keys are sorted for the selector, which offers only the first 100; the text field
    // below can select any other saved key.
    val keys = campaignKeys(decisions).sorted()
    var selectedKey by remember { mutableStateOf("") }
    var newKey by remember { mutableStateOf("") }
    Text("Suggestion decisions: ${keys.size}. First 100 selectors; all untouched decisions remain preserved.")
    CampaignChoice("Decision", selectedKey, listOf("" to "Choose") + keys.take(100).map { it to it }, true) { selectedKey = it }
    CampaignText("Saved decision key to edit", selectedKey, true) { selectedKey = it }
    // The outcome editor appears only when the typed or chosen key exists among the saved
    // decisions.
    if (selectedKey in keys) {
        CampaignChoice("Outcome", decisions.getString(selectedKey), listOf("accepted", "dismissed").map { it to it }, enabled) { next ->
            set { it.getJSONObject("suggestionDecisions").put(selectedKey, next) }
        }
        // Clearing a decision also resets the selection, since the key no longer exists.
        TextButton(onClick = { set { it.getJSONObject("suggestionDecisions").remove(selectedKey) }; selectedKey = "" }, enabled = enabled) { Text("Clear selected decision") }
    }
    CampaignText("Decision key", newKey, enabled) { newKey = it }
    // Adding stores the key as accepted, or replaces an existing outcome, then selects it and
    // empties the input; the button stays disabled for an empty key and for the literal
    // "__proto__".
    TextButton(onClick = { set { it.getJSONObject("suggestionDecisions").put(newKey, "accepted") }; selectedKey = newKey; newKey = "" }, enabled = enabled && newKey.isNotEmpty() && newKey != "__proto__") { Text("Add or replace decision") }
}

/*
 * Renders an editor for a campaign canvas: a JSON object holding nodes, edges, an optional goal
 * override and an optional preset, kept as a raw string in the edit. Each composition parses
 * edit.canvas into a JSONObject and reads every control's value from it. Each write passes a
 * mutation block to campaignJsonEdit and hands the resulting edit to the change callback. Node and
 * edge selections are remembered by ID and resolved to array indices on every pass. One
 * CampaignRenderBudget, shared by the node list, the filter tree, string lists and the edge list,
 * caps how many entries are drawn. Filter nodes get a nested editor that addresses rules by index
 * paths through and/or groups.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.CampaignBuilderDraft
import ch.forwardslash.android.data.CampaignBuilderEdit
import ch.forwardslash.android.data.campaignKeys
import ch.forwardslash.android.data.emptyCampaignCanvas
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flattens a filter tree depth first into selectable items, with each parent listed before its
 * children. For {"and":[r0,{"or":[r1]}]} the labels are "root: and group", "0: field op", "1: or
 * group" and "1.0: field op". The path stored with each item is the index list that
 * campaignFilterAt later follows.
 */
internal fun campaignFilterItems(root: JSONObject, budget: CampaignRenderBudget): List<CampaignFilterItem> {
    val result = mutableListOf<CampaignFilterItem>()
    fun visit(node: JSONObject, path: List<Int>) {
        // Each visited node costs one budget unit, and once take() refuses, this node and
        // everything below it are left out of the result.
        if (!budget.take()) return
        val composite = node.has("and") || node.has("or")
        // When a node has both keys, "and" wins, which matches the choice made in
        // campaignFilterAt.
        val key = if (node.has("and")) "and" else if (node.has("or")) "or" else null
        val prefix = path.joinToString(".").ifEmpty { "root" }
        val label = if (composite) "$prefix: $key group" else "$prefix: ${node.optString("field")} ${node.optString("op")}"
        result.add(CampaignFilterItem(path, label, composite))
        if (key != null) {
            val children = node.getJSONArray(key)
            for (index in 0 until children.length()) {
                // Stops iterating the remaining siblings as soon as the budget reports truncation,
                // so a large group does not keep calling visit for nothing.
                if (budget.truncated) return
                visit(children.getJSONObject(index), path + index)
            }
        }
    }
    visit(root, emptyList())
    return result
}

// Follows the group indices in path; each step uses the "and" array if present, otherwise "or".
internal fun campaignFilterAt(root: JSONObject, path: List<Int>): JSONObject = path.fold(root) { node, index ->
    val key = if (node.has("and")) "and" else "or"
    // For root {"and":[r0,{"or":[a,b]}]} and path [1,0], the first step takes the "and" element
    // {"or":[a,b]} and the second step returns a. An empty path returns root itself.
    node.getJSONArray(key).getJSONObject(index)
}

/**
 * Returns the array's strings for editing, or null in three cases: the value is not an array, the
 * array has more than 100 entries, or any entry is not a String. Null is also returned if the
 * budget runs out partway, because the non-local return drops the items gathered so far.
 */
internal fun campaignStringItems(value: Any?, budget: CampaignRenderBudget): List<String>? {
    val array = value as? JSONArray ?: return null
    if (array.length() > 100) return null
    if (!(0 until array.length()).all { array.get(it) is String }) return null
    return (0 until array.length()).map {
        if (!budget.take()) return null
        array.getString(it)
    }
}

/**
 * Draws the whole canvas editor. Edits are always expressed as a new CampaignBuilderEdit passed to
 * change. Every control is disabled when editable is false, except the node and connection
 * selectors.
 */
@Composable
fun CampaignCanvasFields(source: CampaignBuilderDraft, edit: CampaignBuilderEdit, editable: Boolean, change: (CampaignBuilderEdit) -> Unit) {
    Text("Campaign canvas")
    Text("Select one node or connection to edit. Saved unsupported capabilities are preserved; this editor does not test or activate workflows.")
    // When there is no saved canvas, only the create button is shown, and it is enabled only if
    // the draft reports the campaignCanvasV1 capability. The early return keeps the rest of the
    // function from parsing a missing canvas.
    val rawCanvas = edit.canvas ?: run {
        Text("No saved canvas. Legacy conversion preview remains read only.")
        TextButton(
            onClick = remember(edit, change) { { change(edit.copy(canvas = emptyCampaignCanvas().raw)) } },
            enabled = editable && source.capabilities.campaignCanvasV1,
        ) { Text("Create empty canvas") }
        return
    }
    val canvas = JSONObject(rawCanvas)
    val nodes = canvas.getJSONArray("nodes")
    val edges = canvas.getJSONArray("edges")
    // The budget is consumed in composition order: node options first, then the selected filter
    // node's tree and string lists, then edge options. A large filter can therefore hide
    // connections from the edge list.
    val budget = CampaignRenderBudget()
    val nodeObjects = (0 until nodes.length()).map { nodes.getJSONObject(it) }
    val edgeObjects = (0 until edges.length()).map { edges.getJSONObject(it) }
    // An empty string means nothing is selected. The remembered IDs outlive edits, and an ID that
    // no longer exists simply resolves to index -1 below.
    var selectedNodeId by remember { mutableStateOf("") }
    var selectedEdgeId by remember { mutableStateOf("") }

    // Options are pairs of ID and label, such as "email: node_…". Nodes refused by the budget are
    // absent here, and they are also absent from the from/to and goal node choices that reuse this
    // list.
    val nodeOptions = nodeObjects.mapNotNull { node ->
        if (budget.take()) node.getString("id") to "${node.getString("kind")}: ${node.getString("id")}" else null
    }
    CampaignChoice(
        "Node (${nodes.length()}/100)",
        selectedNodeId,
        listOf("" to "Choose") + nodeOptions,
        true,
    ) { selectedNodeId = it }
    // The page kind is offered only while no page node exists, so a canvas can gain at most one
    // page node through this menu.
    val kinds = listOf("" to "Choose kind") + source.capabilities.draftNodeKinds
        .filterNot { it == "page" && nodeObjects.any { node -> node.getString("kind") == "page" } }
        .map { it to it }
    // The chooser always shows the empty "Choose kind" value, so it acts as a menu, and it is
    // disabled once the canvas reaches 100 nodes.
    CampaignChoice("Add node", "", kinds, editable && nodes.length() < 100) { kind ->
        if (kind.isNotEmpty()) {
            val id = "node_" + UUID.randomUUID()
            // Seeds each kind with a minimal config that its editor below can read. The call mode
            // and message channel defaults follow the draft's capabilities: human if available,
            // otherwise dialler; linkedin_manual if available, otherwise sms.
            val config = when (kind) {
                "filter" -> JSONObject().put("filter", JSONObject().put("field", "name").put("op", "eq").put("value", ""))
                "youtube" -> JSONObject().put("videoId", "")
                "research" -> JSONObject().put("requestEnrichment", false)
                "call" -> JSONObject().put("mode", if (source.capabilities.call.human) "human" else "dialler")
                "list" -> JSONObject().put("mode", "live")
                "task" -> JSONObject().put("taskKind", "general").put("dueOffsetSeconds", JSONObject.NULL)
                "message" -> JSONObject().put("channel", if (source.capabilities.message.linkedInManual) "linkedin_manual" else "sms")
                else -> JSONObject()
            }
            change(campaignJsonEdit(edit, "canvas") { root ->
                root.getJSONArray("nodes").put(
                    JSONObject().put("id", id).put("kind", kind).put("position", JSONObject().put("x", 0).put("y", 0)).put("resource", JSONObject.NULL).put("config", config),
                )
            })
            // Selects the new node right away, so its fields appear on the next composition.
            selectedNodeId = id
        }
    }

    // The index is taken from the parsed list and then used inside the campaignJsonEdit blocks.
    // For that reason nodeIndex appears in the remember keys, so each callback is rebuilt when the
    // index changes.
    val nodeIndex = nodeObjects.indexOfFirst { it.getString("id") == selectedNodeId }
    if (nodeIndex >= 0) {
        val node = nodes.getJSONObject(nodeIndex)
        val kind = node.getString("kind")
        val config = node.getJSONObject("config")
        Text("Editing $kind: $selectedNodeId")
        // Each axis gets its own number key, such as "node:node_…:x", and its onChange returns an
        // edit instead of calling change directly.
        listOf("x", "y").forEach { axis ->
            CampaignNumber("Position $axis (-100000 to 100000)", edit, "node:$selectedNodeId:$axis", node.getJSONObject("position").get(axis), editable, change = change, apply = remember(edit, nodeIndex, axis) { { value -> campaignJsonEdit(edit, "canvas") { it.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("position").put(axis, value) } } })
        }
        // Maps node kinds to the resource type they may link. For example, booking links a
        // "meeting_type" and research links a "contact". Kinds missing from the map, such as
        // filter, youtube and message, get no resource field.
        val resourceType = mapOf("list" to "list", "email" to "campaign_email", "call" to "call_script", "page" to "page", "booking" to "meeting_type", "research" to "contact", "task" to "task_template")[kind]
        val currentResource = node.optJSONObject("resource")
        if (resourceType != null) {
            // Blank input stores JSON null, and any other input stores a {type, id} object. The
            // field is read only for task nodes, so their saved reference is kept as is.
            CampaignText("$resourceType resource ID (blank unlinks)", currentResource?.getString("id") ?: "", editable && kind != "task") { value ->
                editNode(nodeIndex, change, edit) { item -> item.put("resource", if (value.isEmpty()) JSONObject.NULL else JSONObject().put("type", resourceType).put("id", value)) }
            }
            if (kind == "task") Text("Saved task-template references are preserved; new template linking is unavailable.")
        }
        // Each branch reads config keys that the defaults above create. Kinds without a branch
        // show only position and resource.
        when (kind) {
            "filter" -> CampaignFilterFields(edit, nodeIndex, selectedNodeId, config.getJSONObject("filter"), budget, editable, change)
            "youtube" -> CampaignText("YouTube video ID (11 characters)", config.getString("videoId"), editable) { editNodeConfig(nodeIndex, change, edit, "videoId", it) }
            "research" -> CampaignToggle("Request enrichment", config.getBoolean("requestEnrichment"), editable) { editNodeConfig(nodeIndex, change, edit, "requestEnrichment", it) }
            "call" -> CampaignChoice("Call mode", config.getString("mode"), listOfNotNull(if (source.capabilities.call.human) "human" to "Human" else null, if (source.capabilities.call.dialler) "dialler" to "Dialler" else null), editable) { editNodeConfig(nodeIndex, change, edit, "mode", it) }
            "list" -> CampaignChoice("List mode", config.getString("mode"), listOf("live", "snapshot").map { it to it }, editable) { editNodeConfig(nodeIndex, change, edit, "mode", it) }
            "task" -> {
                CampaignChoice("Task kind", config.getString("taskKind"), listOf("general", "follow_up", "linkedin_manual").map { it to it }, editable) { editNodeConfig(nodeIndex, change, edit, "taskKind", it) }
                // Passing nullable = true lets the offset be left blank; the seeded value is JSON
                // null.
                CampaignNumber("Due offset seconds (blank means none)", edit, "node:$selectedNodeId:due", config.get("dueOffsetSeconds"), editable, nullable = true, change = change, apply = remember(edit, nodeIndex) { { value -> campaignJsonEdit(edit, "canvas") { it.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").put("dueOffsetSeconds", value) } } })
            }
            "message" -> CampaignChoice("Channel", config.getString("channel"), listOfNotNull(if (source.capabilities.message.sms) "sms" to "SMS" else null, if (source.capabilities.message.linkedInManual) "linkedin_manual" to "LinkedIn manual" else null), editable) { editNodeConfig(nodeIndex, change, edit, "channel", it) }
        }
        // Removes the node, every edge whose from or to names it, and a goal override pointing at
        // it, all in one edit. The selection is then cleared.
        TextButton(onClick = remember(change, edit, nodeIndex) { {
            change(campaignJsonEdit(edit, "canvas") { root ->
                root.getJSONArray("nodes").remove(nodeIndex)
                // Walks the edge array from the end, so that removing index i does not shift the
                // indices still waiting to be checked.
                for (index in root.getJSONArray("edges").length() - 1 downTo 0) if (root.getJSONArray("edges").getJSONObject(index).getString("from") == selectedNodeId || root.getJSONArray("edges").getJSONObject(index).getString("to") == selectedNodeId) root.getJSONArray("edges").remove(index)
                if (root.optJSONObject("goalOverride")?.optString("nodeId") == selectedNodeId) root.put("goalOverride", JSONObject.NULL)
            }); selectedNodeId = ""
        } }, enabled = editable) { Text("Remove selected node") }
    }

    CampaignChoice(
        "Connection (${edges.length()}/150)",
        selectedEdgeId,
        listOf("" to "Choose") + edgeObjects.mapNotNull { edge -> if (budget.take()) edge.getString("id") to "${edge.getString("from")} -> ${edge.getString("to")}" else null },
        true,
    ) { selectedEdgeId = it }
    // Typing an ID selects any saved edge, including ones the budget kept out of the dropdown
    // above.
    CampaignText("Connection ID to edit (all saved IDs supported)", selectedEdgeId, true) { selectedEdgeId = it }
    val edgeIndex = edgeObjects.indexOfFirst { it.getString("id") == selectedEdgeId }
    if (edgeIndex >= 0) {
        val edge = edges.getJSONObject(edgeIndex)
        // From and to can only be set to nodes in nodeOptions, and the chosen value is stored as
        // the node ID.
        listOf("from", "to").forEach { role ->
            CampaignChoice(role, edge.getString(role), nodeOptions, editable, remember(edit, change, edgeIndex, role) { { value -> change(campaignJsonEdit(edit, "canvas") { it.getJSONArray("edges").getJSONObject(edgeIndex).put(role, value) }) } })
        }
        // Replaces the whole timing object. Switching to delay starts at 60 seconds, the lower
        // bound shown on the delay field, and switching back to immediate drops the seconds.
        CampaignChoice("Timing", edge.getJSONObject("timing").getString("kind"), listOf("immediate", "delay").map { it to it }, editable, remember(edit, change, edgeIndex) { { value -> change(campaignJsonEdit(edit, "canvas") { root -> val timing = root.getJSONArray("edges").getJSONObject(edgeIndex); timing.put("timing", JSONObject().put("kind", value).also { replacement -> if (value == "delay") replacement.put("seconds", 60) }) }) } })
        if (edge.getJSONObject("timing").getString("kind") == "delay") CampaignNumber("Delay seconds (60-31536000)", edit, "edge:$selectedEdgeId:delay", edge.getJSONObject("timing").get("seconds"), editable, change = change, apply = remember(edit, edgeIndex) { { value -> campaignJsonEdit(edit, "canvas") { it.getJSONArray("edges").getJSONObject(edgeIndex).getJSONObject("timing").put("seconds", value) } } })
        TextButton(onClick = remember(edit, change, edgeIndex) { { change(campaignJsonEdit(edit, "canvas") { it.getJSONArray("edges").remove(edgeIndex) }); selectedEdgeId = "" } }, enabled = editable) { Text("Remove selected connection") }
    }
    // A new edge always runs from the first node to the second. The button is enabled only with at
    // least two nodes and fewer than 150 edges, so both indices exist.
    TextButton(onClick = remember(edit, change, nodeObjects) { {
        val id = "edge_" + UUID.randomUUID()
        change(campaignJsonEdit(edit, "canvas") { it.getJSONArray("edges").put(JSONObject().put("id", id).put("from", nodeObjects[0].getString("id")).put("to", nodeObjects[1].getString("id")).put("timing", JSONObject().put("kind", "immediate"))) }); selectedEdgeId = id
    } }, enabled = editable && nodeObjects.size > 1 && edges.length() < 150) { Text("Add entity-backed connection") }

    val override = canvas.optJSONObject("goalOverride")
    // Choosing None stores JSON null. Any other signal keeps the current goal node if one is set,
    // otherwise it points at the first node; the control is disabled when there are no nodes.
    CampaignChoice("Goal signal", override?.getString("signal") ?: "", listOf("" to "None") + listOf("meeting.booked", "page.form_submitted", "email.replied", "page.cta_clicked", "link.clicked").map { it to it }, editable && nodeObjects.isNotEmpty(), remember(override, edit, change, nodeObjects) { { signal ->
        change(campaignJsonEdit(edit, "canvas") { it.put("goalOverride", if (signal.isEmpty()) JSONObject.NULL else JSONObject().put("signal", signal).put("nodeId", override?.getString("nodeId") ?: nodeObjects[0].getString("id"))) })
    } })
    if (override != null) CampaignChoice("Goal node", override.getString("nodeId"), nodeOptions, editable, remember(edit, change) { { value -> change(campaignJsonEdit(edit, "canvas") { it.getJSONObject("goalOverride").put("nodeId", value) }) } })
    val preset = canvas.optJSONObject("preset")
    // Turning the preset on writes key "preset" and version 1, and turning it off stores JSON
    // null.
    CampaignToggle("Preset reference", preset != null, editable, remember(edit, change) { { include -> change(campaignJsonEdit(edit, "canvas") { it.put("preset", if (include) JSONObject().put("key", "preset").put("version", 1) else JSONObject.NULL) }) } })
    if (preset != null) {
        CampaignText("Preset key", preset.getString("key"), editable, remember(edit, change) { { value -> change(campaignJsonEdit(edit, "canvas") { it.getJSONObject("preset").put("key", value) }) } })
        CampaignNumber("Preset version (1-1000000)", edit, "preset:version", preset.get("version"), editable, change = change, apply = remember(edit) { { value -> campaignJsonEdit(edit, "canvas") { it.getJSONObject("preset").put("version", value) } } })
    }
    // This message appears only if some take() call during this composition was refused.
    if (budget.truncated) Text("Render limit reached. Undisplayed fields are preserved; select a smaller subtree to edit.")
    Text("Saved canvas issues: ${source.canvasIssues.length()}. Current server resource observations are read only and do not prove activation readiness.")
}

/**
 * Edits the filter of the node at nodeIndex. Rules are addressed by index paths, as in
 * campaignFilterItems, and writes go through update or through campaignJsonEdit directly.
 */
@Composable
private fun CampaignFilterFields(edit: CampaignBuilderEdit, nodeIndex: Int, nodeId: String, filter: JSONObject, budget: CampaignRenderBudget, editable: Boolean, change: (CampaignBuilderEdit) -> Unit) {
    val items = campaignFilterItems(filter, budget)
    // Keyed by nodeId, so selecting another filter node resets the selection to the root.
    var selectedPath by remember(nodeId) { mutableStateOf(listOf<Int>()) }
    // Falls back to the root when the selected path is no longer listed, for example after a
    // removal or when the budget cut the tree short.
    val path = if (items.any { it.path == selectedPath }) selectedPath else emptyList()
    val current = campaignFilterAt(filter, path)
    val label = path.joinToString(".")
    // Option keys are paths joined with dots, and the root's key is the empty string. For example,
    // choosing "1.0" parses back to [1, 0].
    CampaignChoice("Filter item", label, items.map { item -> item.path.joinToString(".") to item.label }, true) { value ->
        selectedPath = if (value.isEmpty()) emptyList() else value.split(".").map(String::toInt)
    }

    // Applies block to this node's filter inside a fresh copy of the canvas.
    fun update(block: (JSONObject, List<Int>) -> Unit) {
        change(campaignJsonEdit(edit, "canvas") { root ->
            val nodeFilter = root.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").getJSONObject("filter")
            block(nodeFilter, path)
        })
    }

    // A node with a group key is edited as a group; anything else is treated as a leaf rule with
    // field, op and value.
    val group = when { current.has("and") -> "and"; current.has("or") -> "or"; else -> null }
    if (group != null) {
        CampaignChoice("Group", group, listOf("and", "or").map { it to it }, editable) { value ->
            update { root, location ->
                val target = campaignFilterAt(root, location)
                // Renames the group in place. remove returns the child array, which is stored
                // under the new key, so the children are kept.
                target.put(value, target.remove(group))
            }
        }
        TextButton(onClick = remember(edit, change, nodeIndex, path, group) { {
            update { root, location ->
                campaignFilterAt(root, location).getJSONArray(group).put(JSONObject().put("field", "name").put("op", "eq").put("value", ""))
            }
        } }, enabled = editable && campaignFilterAt(filter, path).getJSONArray(group).length() < 100) { Text("Add rule in group") }
        // Nested groups can be added only at the root, because path.size < 1 holds only for the
        // empty path.
        if (path.size < 1) TextButton(onClick = remember(edit, change, nodeIndex, path, group) { {
            update { root, location ->
                campaignFilterAt(root, location).getJSONArray(group).put(JSONObject().put("and", JSONArray().put(JSONObject().put("field", "name").put("op", "eq").put("value", ""))))
            }
        } }, enabled = editable && campaignFilterAt(filter, path).getJSONArray(group).length() < 100) { Text("Add nested group") }
    } else {
        CampaignText("Field", current.getString("field"), editable, remember(edit, change, nodeIndex, path) { { value -> update { root, location -> campaignFilterAt(root, location).put("field", value) } } })
        CampaignChoice("Operator", current.getString("op"), campaignFilterOps.map { it to it }, editable, remember(edit, change, nodeIndex, path) { { value -> update { root, location -> campaignFilterAt(root, location).put("op", value) } } })
        val rawValue = current.opt("value")
        // Classifies the saved value so that only shapes this editor understands are editable. An
        // array counts as "text list" only when every element is a String, and an empty array
        // qualifies.
        val valueKind = when {
            !current.has("value") -> "absent"
            rawValue == JSONObject.NULL -> "null"
            rawValue is String -> "text"
            rawValue is Number -> "number"
            rawValue is Boolean -> "boolean"
            rawValue is JSONArray -> if ((0 until rawValue.length()).all { rawValue.get(it) is String }) "text list" else "opaque saved JSON"
            else -> "opaque saved JSON"
        }
        // Changing the type discards the old value and writes a fresh default: "" for text, 0,
        // false, JSON null or an empty array. Choosing "absent" deletes the key.
        CampaignChoice("Value type (explicit replacement)", valueKind, listOf("absent", "null", "text", "number", "boolean", "text list").map { it to it }, editable, remember(edit, change, path, nodeId, nodeIndex) { { kind ->
            val prefix = "filter:$nodeId:${path.joinToString(".")}:value"
            // The remap returns null for this rule's own numeric value key and leaves every other
            // key unchanged. The canvas change is then built on that result.
            val cleared = campaignRemapNumbers(edit) { key -> if (key == prefix) null else key }
            change(campaignJsonEdit(cleared, "canvas") { root ->
                val target = root.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").getJSONObject("filter")
                val value = campaignFilterAt(target, path)
                if (kind == "absent") value.remove("value") else value.put("value", when (kind) { "text list" -> JSONArray(); "number" -> 0; "null" -> JSONObject.NULL; "boolean" -> false; else -> "" })
            })
        } })
        when (valueKind) {
            "number" -> {
                val key = "filter:$nodeId:${path.joinToString(".")}:value"
                // rawValue is non-null here because valueKind is "number" only when the value is a
                // Number.
                CampaignNumber("Numeric value", edit, key, rawValue!!, editable, false, change = change, apply = remember(edit, nodeIndex, path) { { value -> campaignJsonEdit(edit, "canvas") { root ->
                    root.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").getJSONObject("filter").let { filterObject -> campaignFilterAt(filterObject, path).put("value", value) }
                } } })
            }
            "text" -> CampaignText("Value", rawValue as String, editable, remember(edit, change, nodeIndex, path) { { value -> update { root, location -> campaignFilterAt(root, location).put("value", value) } } })
            "boolean" -> CampaignToggle("Value", rawValue as Boolean, editable, remember(edit, change, nodeIndex, path) { { value -> update { root, location -> campaignFilterAt(root, location).put("value", value) } } })
            "text list" -> {
                val values = campaignStringItems(rawValue, budget)
                // A null result covers more than 100 items, non-string entries or a spent budget.
                // In each case the list is kept as saved and shown read only.
                if (values == null) Text("Large string list preserved read only. Choose a value type explicitly to replace it.") else {
                    values.forEachIndexed { index, value ->
                        CampaignText("Item ${index + 1}", value, editable, remember(edit, change, nodeIndex, path, index) { { replacement -> update { root, location -> campaignFilterAt(root, location).getJSONArray("value").put(index, replacement) } } })
                        TextButton(onClick = remember(edit, change, nodeIndex, path, index) { { update { root, location -> campaignFilterAt(root, location).getJSONArray("value").remove(index) } } }, enabled = editable) { Text("Remove item ${index + 1}") }
                    }
                    // New items start empty, and adding stops at 100 items, the limit
                    // campaignStringItems accepts for editing.
                    TextButton(onClick = remember(edit, change, nodeIndex, path) { { update { root, location -> campaignFilterAt(root, location).getJSONArray("value").put("") } } }, enabled = editable && values.size < 100) { Text("Add item") }
                }
            }
            "opaque saved JSON" -> Text("Complex saved JSON is preserved read only. Choose a value type explicitly to replace it.")
        }
        // Turns the rule into {"and":[rule]} by copying it through its JSON text, clearing its
        // keys and inserting the copy. The rule therefore moves to path + 0. This is allowed only
        // while the path has fewer than two steps.
        TextButton(onClick = remember(edit, change, nodeId, path, nodeIndex) { { change(campaignJsonEdit(campaignFilterNumberPaths(edit, nodeId, path, false), "canvas") { root ->
            val target = root.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").getJSONObject("filter").let { filterObject -> campaignFilterAt(filterObject, path) }
            val copy = JSONObject(target.toString())
            campaignKeys(target).toList().forEach { target.remove(it) }; target.put("and", JSONArray().put(copy))
        }) } }, enabled = editable && path.size < 2) { Text("Wrap selected rule in group") }
    }
    // Only non-root items can be removed. The check on the parent reads the filter shown in this
    // composition, while the removal itself works on the tree inside campaignJsonEdit.
    if (path.isNotEmpty()) TextButton(onClick = remember(filter, edit, change, path, nodeId, nodeIndex) { {
        val parent = campaignFilterAt(filter, path.dropLast(1))
        val parentKey = if (parent.has("and")) "and" else "or"
        // The last child of a group is never removed, so a group never becomes empty. For example,
        // removing [1,0] from an "or" with a single child changes nothing, and only the selection
        // moves.
        if (parent.getJSONArray(parentKey).length() > 1) change(campaignJsonEdit(campaignFilterNumberPaths(edit, nodeId, path, true), "canvas") { root ->
            val target = root.getJSONArray("nodes").getJSONObject(nodeIndex).getJSONObject("config").getJSONObject("filter")
                .let { filterObject -> campaignFilterAt(filterObject, path.dropLast(1)) }
            val arrayKey = if (target.has("and")) "and" else "or"; target.getJSONArray(arrayKey).remove(path.last())
        })
        // Moves the selection to the parent, because the removed path may now point at a sibling
        // or at nothing.
        selectedPath = path.dropLast(1)
    } }, enabled = editable) { Text("Remove selected filter item") }
}

/**
 * Narrows an edit to the canvas field: block mutates the canvas root that campaignJsonEdit
 * supplies, and the resulting edit goes to change.
 */
private fun editCanvas(change: (CampaignBuilderEdit) -> Unit, edit: CampaignBuilderEdit, block: (JSONObject) -> Unit) =
    change(campaignJsonEdit(edit, "canvas", block))
/**
 * Hands block the node object at index in the canvas's nodes array.
 */
private fun editNode(index: Int, change: (CampaignBuilderEdit) -> Unit, edit: CampaignBuilderEdit, block: (JSONObject) -> Unit) =
    editCanvas(change, edit) { block(it.getJSONArray("nodes").getJSONObject(index)) }
/**
 * Sets one config key on the node at index. Used by the simple fields above: videoId,
 * requestEnrichment, mode, taskKind and channel.
 */
private fun editNodeConfig(index: Int, change: (CampaignBuilderEdit) -> Unit, edit: CampaignBuilderEdit, key: String, value: Any) =
    editNode(index, change, edit) { it.getJSONObject("config").put(key, value) }

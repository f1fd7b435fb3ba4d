/*
 * Renders a dialog for editing a saved list's filter as a tree of AND/OR groups and leaf
 * conditions, and checks whether a loaded preview still matches the draft. SavedListFilterEditor
 * validates the draft through savedViewFilterCommand and renders ListFilterNodeEditor at the root.
 * That editor recurses into groups, extending a child-index path at each level. Every edit is
 * reported as a path plus replacement node; the dialog applies it with replaceAt and passes a new
 * draft copy to onChange, so no node is mutated in place. Node-count limits use nodeCount of the
 * whole tree, recomputed on each composition.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.REPORT_UNARY_OPERATORS
import ch.forwardslash.android.data.captureNativeTreeReportQuery
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import ch.forwardslash.android.data.nativeListFilterDefault
import ch.forwardslash.android.data.nativeListFilterJson
import ch.forwardslash.android.data.nativeReportQueryPayload
import ch.forwardslash.android.data.savedViewFilterCommand

/**
 * Yields true only when the captured draft equals the current one, is not manual, has a tree, the
 * response passes isCurrentSavedListOrderResponse, and the filter JSON of the given query equals
 * that of a query rebuilt from the captured tree. Any failed require or thrown exception becomes
 * false through getOrDefault(false).
 */
internal fun canApplySavedListFilterPreview(
    captured: SavedListFilterDraft,
    current: SavedListFilterDraft?,
    query: NativeReportQuery,
    visible: Boolean,
    generation: Long,
    stamp: Long,
): Boolean = runCatching {
    // require throws on a false condition, and runCatching turns that into false, so a null
    // current or a changed draft counts as stale instead of crashing.
    require(
        captured == current &&
            !captured.manual &&
            captured.node != null &&
            isCurrentSavedListOrderResponse(visible, generation, stamp),
    )
    // Rebuilds a query from the captured entity, fields and tree so it can be compared with the
    // query the preview actually ran with.
    val tree = captureNativeTreeReportQuery(captured.baseline.entity, captured.fields, captured.node)
    // Only the serialized filter payloads are compared; any difference in them makes the preview
    // inapplicable.
    require(nativeListFilterJson(nativeReportQueryPayload(query)) == nativeListFilterJson(nativeReportQueryPayload(tree)))
    true
}.getOrDefault(false)

@Composable
private fun ListFilterChoice(
    label: String,
    value: String,
    choices: List<Pair<String, String>>,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    // Each choice widget keeps its own open flag, remembered across recompositions.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton({ open = true }, enabled = enabled) {
                // Shows the label of the matching choice; a value absent from the choices, such as
                // a stored value no longer offered, is shown raw.
                Text(choices.firstOrNull { it.first == value }?.second ?: value)
            }
            // The menu needs enabled as well as open, so disabling the control while the menu is
            // open hides it.
            DropdownMenu(open && enabled, { open = false }) {
                choices.forEach { (choice, text) ->
                    DropdownMenuItem({ Text(text) }, {
                        open = false
                        // The menu always closes on a click, but the change is only reported while
                        // still enabled.
                        if (enabled) onChange(choice)
                    })
                }
            }
        }
    }
}

/**
 * path is the child-index list from the root, depth counts group nesting from 0 at the root, and
 * total is the node count of the whole tree, used for the 100-node limit.
 */
@Composable
internal fun ListFilterNodeEditor(
    node: NativeListFilterNode,
    fields: List<CrmReportField>,
    path: List<Int>,
    depth: Int,
    total: Int,
    enabled: Boolean,
    onReplace: (List<Int>, NativeListFilterNode, NativeListFilterNode) -> Unit,
) {
    // Non-root nodes get 8dp of start padding; because each nested Column sits inside its
    // parent's, the indent accumulates with nesting.
    Column(
        Modifier.fillMaxWidth().padding(start = if (path.isEmpty()) 0.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (node) {
            is NativeListFilterNode.Leaf -> {
                val field = fields.firstOrNull { it.name == node.field }
                // A null stored kind counts as unchanged; only a recorded kind that differs from
                // the current field's kind flags a type change.
                val typeChanged = field != null && node.kind != null && node.kind != field.kind
                // Choosing a field replaces the whole leaf with the default condition for that
                // field, dropping the old operator and value.
                ListFilterChoice("Field", node.field, fields.map { it.name to it.label }, enabled) { name ->
                    onReplace(path, node, nativeListFilterDefault(listOf(fields.first { it.name == name })))
                }
                // When the field is missing or changed type, the operator and value editors are
                // skipped and the leaf is shown read-only in the branch further down.
                if (field == null) Text("This stored field is no longer available. Choose a current field to replace this condition.")
                if (typeChanged) Text("This field changed type from ${node.kind} to ${field?.kind}. The original condition is preserved; reselect the field above to replace it explicitly.")
                if (field != null && !typeChanged) {
                    // Labels swap underscores for spaces, for example not_in becomes "not in".
                    // Switching to in or not_in keeps existing choices, or seeds one from the
                    // first option or the current value; any other operator clears the choices.
                    ListFilterChoice("Operator", node.op, field.ops.map { it to it.replace('_', ' ') }, enabled) { op ->
                        onReplace(path, node, node.copy(op = op, choices = if (op == "in" || op == "not_in")
                            node.choices.ifEmpty { listOf(field.options.firstOrNull()?.value ?: node.value) } else emptyList()))
                    }
                }
                when {
                    field == null || typeChanged -> Text(
                        "Preserved field: ${node.field} · operator: ${node.op} · value: ${if (node.choices.isEmpty()) node.value else node.choices.joinToString("; ")}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Unary operators get no value input.
                    node.op in REPORT_UNARY_OPERATORS -> Text("This condition needs no value.", style = MaterialTheme.typography.bodySmall)
                    node.op in setOf("in", "not_in") -> {
                        Text("Each value is separate; commas remain part of a value.", style = MaterialTheme.typography.bodySmall)
                        // One editor per choice; an edit rebuilds the list with only that index
                        // changed.
                        node.choices.forEachIndexed { index, value ->
                            if (field.options.isNotEmpty()) {
                                ListFilterChoice("Value ${index + 1}", value, field.options.map { it.value to it.label }, enabled) { choice ->
                                    onReplace(path, node, node.copy(choices = node.choices.mapIndexed { i, item -> if (i == index) choice else item }))
                                }
                            } else {
                                OutlinedTextField(value, { text -> onReplace(path, node, node.copy(choices = node.choices.mapIndexed { i, item -> if (i == index) text else item })) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Value ${index + 1}") })
                            }
                            // Remove is offered only while more than one value exists, so this
                            // editor never empties the list.
                            if (node.choices.size > 1) TextButton({ onReplace(path, node, node.copy(choices = node.choices.filterIndexed { i, _ -> i != index })) }, enabled = enabled) { Text("Remove value ${index + 1}") }
                        }
                        // A new value starts as the first option or an empty string; adding stops
                        // at 1000 values.
                        TextButton({ onReplace(path, node, node.copy(choices = node.choices + (field.options.firstOrNull()?.value ?: ""))) }, enabled = enabled && node.choices.size < 1_000) { Text("Add value") }
                    }
                    // Boolean kinds store the fixed strings true and false.
                    field.kind in setOf("bool", "boolean") -> ListFilterChoice("Value", node.value, listOf("true" to "Yes", "false" to "No"), enabled) {
                        onReplace(path, node, node.copy(value = it))
                    }
                    field.options.isNotEmpty() -> ListFilterChoice("Value", node.value, field.options.map { it.value to it.label }, enabled) {
                        onReplace(path, node, node.copy(value = it))
                    }
                    else -> {
                        // Free text is the fallback for fields without options.
                        OutlinedTextField(node.value, { value -> onReplace(path, node, node.copy(value = value)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(if (field.kind == "date") "ISO date/time or relative days" else "Value") })
                        // Fields whose names start with custom. get a hint without the
                        // relative-days form.
                        if (field.kind == "date") Text(
                            if (field.name.startsWith("custom.")) "For example 2026-10-11 or 2026-10-11T12:00:00Z. Custom dates require an ISO date/time."
                            else "For example 2026-10-11, 2026-10-11T12:00:00Z or -7d. Relative days use UTC midnight.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Only a root leaf can be wrapped. Wrapping adds two nodes, the new AND group and
                // a default condition, so total <= 98 caps the tree at 100, for example 98 becomes
                // 100.
                if (path.isEmpty()) TextButton({
                    onReplace(path, node, NativeListFilterNode.Group("and", listOf(node, nativeListFilterDefault(fields))))
                }, enabled = enabled && total <= 98) { Text("Group with another condition") }
            }
            is NativeListFilterNode.Group -> {
                // Group logic is stored as the string and or or.
                ListFilterChoice("Match", node.logic, listOf("and" to "All conditions (AND)", "or" to "Any condition (OR)"), enabled) { logic ->
                    onReplace(path, node, node.copy(logic = logic))
                }
                node.children.forEachIndexed { index, child ->
                    HorizontalDivider()
                    Text(
                        "${index + 1}. ${when (child) { is NativeListFilterNode.Group -> "Group"; else -> "Condition" }}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The path gains this child's index; depth only increases for group children,
                    // so leaves stay at their parent's depth.
                    ListFilterNodeEditor(child, fields, path + index, if (child is NativeListFilterNode.Group) depth + 1 else depth, total, enabled, onReplace)
                    // Removal is offered only with more than one child, so a group is never
                    // emptied here.
                    if (node.children.size > 1) TextButton({
                        onReplace(path, node, node.copy(children = node.children.filterIndexed { i, _ -> i != index }))
                    }, enabled = enabled) {
                        Text(if (child is NativeListFilterNode.Group) "Remove this group" else "Remove this condition")
                    }
                }
                // One new node is allowed while total < 100, so this button stops at 100 nodes.
                TextButton({ onReplace(path, node, node.copy(children = node.children + nativeListFilterDefault(fields))) }, enabled = enabled && total < 100) { Text("Add condition") }
                // An OR group adds two nodes, hence total <= 98. Offered only below depth 2: a
                // group at depth 1 can add one at depth 2, which shows no such button.
                if (depth < 2) TextButton({ onReplace(path, node, node.copy(children = node.children + NativeListFilterNode.Group("or", listOf(nativeListFilterDefault(fields))))) }, enabled = enabled && total <= 98) {
                    Text("Add OR group")
                }
            }
        }
    }
}

@Composable
internal fun SavedListFilterEditor(
    draft: SavedListFilterDraft,
    enabled: Boolean,
    error: String?,
    onChange: (SavedListFilterDraft) -> Unit,
    onReview: () -> Unit,
    onClose: () -> Unit,
    preview: CrmReportResult? = null,
    onPreview: (() -> Unit)? = null,
    previewLoading: Boolean = false,
    previewEnabled: Boolean = enabled,
) {
    // A stored filter that could not be parsed into a tree must be replaced explicitly before editing.
    val unsafe = draft.baseline.filter != null && draft.node == null && !draft.replaceStored && !draft.manual
    // The message of any exception from savedViewFilterCommand becomes the validation text; manual
    // drafts pass a null node, and requireNotNull throws for a non-manual draft without a tree.
    val validation = if (unsafe) {
        "The stored filter is not safely editable with the current schema."
    } else {
        runCatching {
            savedViewFilterCommand(
                draft.baseline.workspaceId,
                draft.actorId,
                draft.baseline,
                if (draft.manual) null else requireNotNull(draft.node),
                draft.fields,
            )
        }.exceptionOrNull()?.message
    }
    // Review is enabled only when the draft validated without error.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onReview, enabled = enabled && validation == null) { Text("Review") }
        },
        dismissButton = {
            TextButton(onClose) { Text("Cancel") }
        },
        title = { Text("Edit filter · ${draft.baseline.label}") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                // Copied into a local so it can be smart-cast after the null check.
                val node = draft.node
                if (unsafe) {
                    TextButton({
                        // Setting replaceStored with a default tree clears the unsafe condition on
                        // the next composition and shows the tree editor.
                        onChange(draft.copy(replaceStored = true, node = nativeListFilterDefault(draft.fields)))
                    }, enabled = enabled) { Text("Replace stored filter") }
                } else if (!draft.manual && node != null) {
                    // The root call uses an empty path and depth 0. Each replacement is applied to
                    // the tree captured in this composition.
                    ListFilterNodeEditor(node, draft.fields, emptyList(), 0, node.nodeCount(), enabled) { path, _, replacement ->
                        onChange(draft.copy(node = node.replaceAt(path, replacement)))
                    }
                }
                if (validation != null) Text(validation, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                // Preview is disabled while loading or while validation fails.
                if (onPreview != null) TextButton(onPreview, enabled = previewEnabled && !previewLoading && validation == null) {
                    Text(if (previewLoading) "Loading preview…" else "Preview")
                }
                // Only notes that a preview arrived; the result rows are not shown here.
                if (preview != null) Text("Preview loaded.", style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

// Counts every node of the tree, groups included.
private fun NativeListFilterNode.nodeCount(): Int = when (this) {
    is NativeListFilterNode.Leaf -> 1
    is NativeListFilterNode.Group -> 1 + children.sumOf { it.nodeCount() }
}

// Returns a copy of the tree with the node at the given child-index path swapped for the replacement.
private fun NativeListFilterNode.replaceAt(path: List<Int>, replacement: NativeListFilterNode): NativeListFilterNode =
    if (path.isEmpty()) {
        // An empty path means this node itself is the target.
        replacement
    } else {
        // Throws if the path descends into a leaf. Paths built by ListFilterNodeEditor only add
        // indices below groups; for example [1, 0] replaces the first child of the root's second
        // child.
        val group = this as NativeListFilterNode.Group
        // Only the child at the path's first index is rebuilt; an index out of range leaves all
        // children unchanged.
        group.copy(children = group.children.mapIndexed { i, child ->
            if (i == path.first()) child.replaceAt(path.drop(1), replacement) else child
        })
    }

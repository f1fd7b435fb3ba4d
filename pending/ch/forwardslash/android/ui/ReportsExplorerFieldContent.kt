/*
 * Renders one row of a report filter inside a Column: a joining label, a field menu, an operator
 * menu, a value editor chosen by the field's kind, and a remove button. The class is itself the
 * composable content lambda, so the caller builds one instance per condition, passing its index
 * and the shared states. Every edit builds a replacement CrmReportCondition and passes it, with
 * the index and the shared states, to updateCondition. Removal is the exception: it filters
 * conditionsState inside edit and then calls invalidate. When the field is missing or its kind no
 * longer matches the stored condition, the row shows the preserved operator and value and stops
 * offering ways to edit them.
 */
package ch.forwardslash.android.ui

import android.app.Dialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.REPORT_UNARY_OPERATORS
import ch.forwardslash.android.data.reportOperatorLabel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

private class ReportsExplorerFieldContent(
    private val index: Int,
    private val field: CrmReportField?,
    private val enabled: Boolean,
    private val fieldsState: MutableState<List<CrmReportField>>,
    private val visibleState: MutableState<Boolean>,
    private val reportsState: NativeReportsState,
    private val savedView: SavedViewDefinitionState,
    private val conditionsState: MutableState<List<CrmReportCondition>>,
    private val resultState: MutableState<CrmReportResult?>,
    private val activeQueryState: MutableState<NativeReportQuery?>,
    private val errorState: MutableState<String?>,
    private val typeChanged: Boolean,
    private val condition: CrmReportCondition,
    private val generationState: MutableState<Long>,
    private val entityState: MutableState<String>,
    private val pickerState: MutableState<Dialog?>,
    private val context: Context,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
                scope.apply {
                // The first row reads "Filter" and each later row reads "And", so the rows show as
                // one chain of conditions that must all hold.
                Text(
                    text = if (index == 0) "Filter" else "And",
                    style = MaterialTheme.typography.labelMedium,
                )
                // The menu items are (name, label) pairs. The callback receives the name, and the
                // label is what the user sees.
                ReportMenu(
                    label = field?.label ?: "Select field",
                    options = fieldsState.value.map { current -> current.name to current.label },
                    enabled = enabled,
                    onSelected = remember(
                        fieldsState,
                        visibleState,
                        reportsState,
                        savedView,
                        conditionsState,
                        resultState,
                        activeQueryState,
                        errorState,
                        index,
                    ) {
                        val fieldSelection =
                            fun(fieldName: String) {
                                // first throws if no field has this name. The menu's options come
                                // from the same fieldsState list, so a selected name is expected
                                // to be present.
                                val selected = fieldsState.value.first { it.name == fieldName }
                                // Choosing a field discards the old operator and value. It starts
                                // from the field's first operator, so every selectable field needs
                                // at least one entry in ops. The value is left to the
                                // constructor's default.
                                updateCondition(
                                    conditionsState,
                                    reportsState,
                                    resultState,
                                    activeQueryState,
                                    errorState,
                                    savedView,
                                    visibleState,
                                    index,
                                    CrmReportCondition(fieldName, selected.ops.first(), kind = selected.kind),
                                )
                            }
                        fieldSelection
                    },
                )
                // Shown when the caller reports that the stored condition's kind differs from the
                // field's current kind. The old condition stays untouched until the user picks a
                // field again.
                if (typeChanged) {
                    Text(
                        text = "This field changed type from ${condition.kind} to ${field?.kind}. Reselect the field to replace the original condition explicitly.",
                    )
                }
                // Neither menu can represent this condition's operator and value in these cases,
                // so they are printed as text to keep them visible.
                if (field == null || typeChanged) {
                    Text(
                        text = "Preserved operator: ${condition.op} · value: ${condition.value}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Without a field the option list is empty. Together with the enabled flag, this
                // means the operator of a missing or retyped field cannot be changed.
                ReportMenu(
                    label = reportOperatorLabel(condition.op),
                    options = (field?.ops ?: emptyList()).map { current -> current to reportOperatorLabel(current) },
                    enabled = enabled && !typeChanged && field != null,
                    onSelected = remember(visibleState, reportsState, savedView, conditionsState, resultState, activeQueryState, errorState, index, condition) {
                        val operatorSelection =
                            fun(operator: String) {
                                // The value is cleared on every operator change, so a value
                                // written for one operator, such as a comma-separated list for in,
                                // is never reused by another.
                                updateCondition(
                                    conditionsState,
                                    reportsState,
                                    resultState,
                                    activeQueryState,
                                    errorState,
                                    savedView,
                                    visibleState,
                                    index,
                                    condition.copy(op = operator, value = ""),
                                )
                            }
                        operatorSelection
                    },
                )
                // Operators in REPORT_UNARY_OPERATORS take no value, so no value editor is drawn
                // for them.
                if (!REPORT_UNARY_OPERATORS.contains(condition.op)) {
                    // The value editor appears only for a known field whose kind still matches.
                    // Otherwise the preserved text above is all the user sees.
                    if (field != null && !typeChanged) {
                    // The timezone label tells the user which zone the button text below is shown
                    // in.
                    if (field.kind == "date") {
                        Text(
                            text = "Timezone: ${ZoneId.systemDefault().id}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // The stored value must parse as an ISO-8601 instant. It is converted to
                        // the system zone and formatted in the medium localized style. An empty or
                        // malformed value makes parse throw, and runCatching turns that into the
                        // placeholder text.
                        val formatted =
                            runCatching {
                                Instant.parse(condition.value)
                                    .atZone(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
                            }.getOrDefault("Choose date and time")
                        // The click handler passes enabled, context, the shared states and
                        // pickerState to chooseDateTime, together with index so it can identify
                        // this condition.
                        TextButton(
                            onClick = remember(enabled, conditionsState, generationState, entityState, visibleState, reportsState, pickerState, context, savedView, resultState, activeQueryState, errorState, index) {
                                val pickerAction =
                                    fun() {
                                        chooseDateTime(
                                            enabled,
                                            context,
                                            conditionsState,
                                            generationState,
                                            entityState,
                                            reportsState,
                                            visibleState,
                                            resultState,
                                            activeQueryState,
                                            errorState,
                                            savedView,
                                            pickerState,
                                            index,
                                        )
                                    }
                                pickerAction
                            },
                            enabled = enabled,
                        ) {
                            Text(formatted)
                        }
                    } else if (field.kind in setOf("bool", "boolean")) {
                        // Boolean values are stored as the strings "true" and "false". Any other
                        // value, including an empty one, shows the prompt.
                        val booleanLabel =
                            when (condition.value) {
                                "true" -> "Yes"
                                "false" -> "No"
                                else -> "Select value"
                            }
                        ReportMenu(
                            label = booleanLabel,
                            options = listOf("true" to "Yes", "false" to "No"),
                            enabled = enabled,
                            onSelected = remember(visibleState, reportsState, savedView, conditionsState, resultState, activeQueryState, errorState, index, condition) {
                                val booleanSelection =
                                    fun(value: String) {
                                        updateCondition(
                                            conditionsState,
                                            reportsState,
                                            resultState,
                                            activeQueryState,
                                            errorState,
                                            savedView,
                                            visibleState,
                                            index,
                                            condition.copy(value = value),
                                        )
                                    }
                                booleanSelection
                            },
                        )
                    } else if (field.options.isNotEmpty()) {
                        // in and not_in hold several option values in one string, so they get a
                        // toggle menu instead of a single choice.
                        if (condition.op in setOf("in", "not_in")) {
                            // The value holds the selected option values separated by commas.
                            val selected = condition.value.split(',').filter(String::isNotBlank)
                            // Each selected value is shown by its option label, or raw when no
                            // option matches. For example, with value "a,,b" and an option a
                            // labelled "Alpha", the split gives [a, b] and the text reads "Alpha,
                            // b". An empty selection shows the prompt.
                            val selectedLabel =
                                selected.joinToString(", ") { selectedValue ->
                                    field.options.firstOrNull { option ->
                                        option.value == selectedValue
                                    }?.label ?: selectedValue
                                }.ifEmpty { "Select one or more values" }
                            Text(
                                text = selectedLabel,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Options that are already selected get a check mark prefix, so the
                            // menu shows what a tap will toggle off.
                            ReportMenu(
                                label = "Add or remove value",
                                options =
                                    field.options.map { option ->
                                        option.value to ("${if (option.value in selected) "✓ " else ""}${option.label}")
                                    },
                                enabled = enabled,
                                onSelected = remember(visibleState, reportsState, savedView, conditionsState, resultState, activeQueryState, errorState, index, condition, selected) {
                                    // selected is one of the remember keys, so this function
                                    // always toggles against the list parsed in the current
                                    // composition.
                                    val multiSelection =
                                        fun(value: String) {
                                            // Picking a selected value removes it and picking any
                                            // other value appends it. For example, with [a, b],
                                            // choosing b stores "a" and choosing c stores "a,b,c".
                                            val updated = if (value in selected) selected - value else selected + value
                                            updateCondition(
                                                conditionsState,
                                                reportsState,
                                                resultState,
                                                activeQueryState,
                                                errorState,
                                                savedView,
                                                visibleState,
                                                index,
                                                condition.copy(value = updated.joinToString(",")),
                                            )
                                        }
                                    multiSelection
                                },
                            )
                        } else {
                            // The label is the matching option's label, or a prompt when the
                            // stored value matches no option.
                            ReportMenu(
                                label = field.options.firstOrNull { option -> option.value == condition.value }?.label ?: "Select value",
                                options = field.options.map { option -> option.value to option.label },
                                enabled = enabled,
                                onSelected = remember(visibleState, reportsState, savedView, conditionsState, resultState, activeQueryState, errorState, index, condition) {
                                    val singleSelection =
                                        fun(value: String) {
                                            updateCondition(
                                                conditionsState,
                                                reportsState,
                                                resultState,
                                                activeQueryState,
                                                errorState,
                                                savedView,
                                                visibleState,
                                                index,
                                                condition.copy(value = value),
                                            )
                                        }
                                    singleSelection
                                },
                            )
                        }
                    } else {
                        // Fields that have no options, and no date or boolean kind, fall back to
                        // free text.
                        OutlinedTextField(
                            value = condition.value,
                            onValueChange = remember(visibleState, reportsState, savedView, conditionsState, resultState, activeQueryState, errorState, index, condition) {
                                val valueChange =
                                    fun(value: String) {
                                        // take(2000) caps the stored value at 2000 characters.
                                        // Longer input, including pasted text, is cut silently.
                                        updateCondition(
                                            conditionsState,
                                            reportsState,
                                            resultState,
                                            activeQueryState,
                                            errorState,
                                            savedView,
                                            visibleState,
                                            index,
                                            condition.copy(value = value.take(2000)),
                                        )
                                    }
                                valueChange
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            label = { ReportsValueLabel(condition = condition) },
                            singleLine = true,
                        )
                    }
                }
                }
                // The remove button is hidden when only one condition remains, so this row can
                // never delete the last condition.
                if (conditionsState.value.size > 1) {
                    TextButton(
                        onClick = remember(visibleState, reportsState, savedView, conditionsState, index, resultState, activeQueryState, errorState) {
                            val removeAction =
                                fun() {
                                    // The list change and the call to invalidate run inside one
                                    // edit block, with the list replaced first. filterIndexed
                                    // drops only this position, so every later condition moves
                                    // down one index.
                                    edit(reportsState, savedView, visibleState) {
                                        conditionsState.value =
                                            conditionsState.value.filterIndexed { current, _ -> current != index }
                                        invalidate(reportsState, resultState, activeQueryState, errorState)
                                    }
                                }
                            removeAction
                        },
                        enabled = enabled,
                    ) {
                        // The button's content comes from RemoveButtonLabel.
                        RemoveButtonLabel()
                    }
                }
            }
    }
}

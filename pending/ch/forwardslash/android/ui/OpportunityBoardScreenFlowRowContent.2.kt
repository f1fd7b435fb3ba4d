/*
 * Renders the opportunity board's filter controls as items of a flow row: an owner dropdown, two
 * close-date buttons and a conditional Clear button. All filter values live in MutableState
 * objects handed in by the caller, so every write made here reaches the caller and triggers
 * recomposition of whatever reads them. Date buttons pass their current value to pickDate and
 * store whatever string its callback returns.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds only references to caller-owned state; it keeps no filter values of its own.
 */
internal class OpportunityBoardScreenFlowRowContent {
  private val context: Context
  private val ownerMenu: MutableState<Boolean>
  private val ownerOptions: List<Pair<String, String>>
  private val selectedOwnerFilter: MutableState<String>
  private val closeFromFilter: MutableState<String>
  private val closeThroughFilter: MutableState<String>

  constructor(context: Context, ownerMenu: MutableState<Boolean>, ownerOptions: List<Pair<String, String>>, selectedOwnerFilter: MutableState<String>, closeFromFilter: MutableState<String>, closeThroughFilter: MutableState<String>) {
    this.context = context
    this.ownerMenu = ownerMenu
    this.ownerOptions = ownerOptions
    this.selectedOwnerFilter = selectedOwnerFilter
    this.closeFromFilter = closeFromFilter
    this.closeThroughFilter = closeThroughFilter
  }

  @Composable
  public operator fun FlowRowScope.invoke() {
    // Owner filter button with its dropdown menu anchored in the same column
    Column {
      val openOwnerMenu = remember { { ownerMenu.value = true } }
      FsOutlinedButton(openOwnerMenu, Modifier.widthIn(max = 170.dp)) {
        // Shows the display name of the option whose key matches the selection, falling back to
        // the raw key, so a selected "u7" missing from ownerOptions is shown as "u7".
        Text(ownerOptions.firstOrNull { it.first == selectedOwnerFilter.value }?.second ?: selectedOwnerFilter.value)
      }
      val closeOwnerMenu = remember { { ownerMenu.value = false } }
      // Menu visibility is driven entirely by ownerMenu, so dismissing or picking an item must
      // reset it to false.
      DropdownMenu(expanded = ownerMenu.value, onDismissRequest = closeOwnerMenu) {
        ownerOptions.forEach { option ->
          DropdownMenuItem(
            text = { Text(option.second) },
            onClick = {
              selectedOwnerFilter.value = option.first
              ownerMenu.value = false
            }
          )
        }
      }
    }

    // Keyed on context, so the lambda is rebuilt if context changes; it reads
    // closeFromFilter.value at click time, not at composition.
    val pickCloseFrom = remember(context) {
      {
        pickDate(context, closeFromFilter.value) { closeFromFilter.value = it }
      }
    }
    FsOutlinedButton(pickCloseFrom, Modifier.widthIn(max = 170.dp)) {
      // Shows the raw filter string, so an empty filter gives an empty label.
      Text(closeFromFilter.value)
    }

    val pickCloseThrough = remember(context) {
      {
        pickDate(context, closeThroughFilter.value) { closeThroughFilter.value = it }
      }
    }
    FsOutlinedButton(pickCloseThrough, Modifier.widthIn(max = 170.dp)) {
      Text(closeThroughFilter.value)
    }

    // Offer a reset only while a close date filter is set
    if (closeFromFilter.value.isNotEmpty() || closeThroughFilter.value.isNotEmpty()) {
      // Being inside the if, this remembered lambda is dropped while no date is set and recreated
      // when the button reappears.
      val clearCloseDates = remember {
        {
          closeFromFilter.value = ""
          closeThroughFilter.value = ""
        }
      }
      TextButton(onClick = clearCloseDates) {
        Text("Clear")
      }
    }
  }
}

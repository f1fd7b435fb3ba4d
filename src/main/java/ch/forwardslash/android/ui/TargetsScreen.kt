/*
 * Renders the workspace Targets screen, which switches between a target list and one target's
 * detail, and drives an editor dialog, an archive review dialog and a pending-write notice from a
 * shared TargetSettingsState. Lifecycle events and composition disposal flip state.visible and
 * bump state.visibilityGeneration, and load and write compare that generation inside their
 * coroutines so work begun before hiding does not touch state afterwards. Editing follows
 * beginEdit, then save, then write. Archiving first stores a TargetWriteReview stamped with the
 * current generation, and the Confirm button passes that stamp back to write. Every action button
 * is gated on the same idle and mutable flags.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmTarget
import ch.forwardslash.android.data.CrmTargetDraft
import ch.forwardslash.android.data.CrmTargets
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TARGET_LINK_TYPES
import ch.forwardslash.android.data.TARGET_METRICS
import ch.forwardslash.android.data.TARGET_PROGRESS_STATES
import ch.forwardslash.android.data.TargetLinkInput
import ch.forwardslash.android.data.TargetWriteCommand
import ch.forwardslash.android.data.TargetWriteReview
import ch.forwardslash.android.data.canConfirmTargetArchive
import ch.forwardslash.android.data.canStartTargetWrite
import ch.forwardslash.android.data.newTargetDraft
import ch.forwardslash.android.data.parseWorkspaceContext
import ch.forwardslash.android.data.targetArchiveCommand
import ch.forwardslash.android.data.targetSaveCommand
import ch.forwardslash.android.data.toDraft
import ch.forwardslash.android.data.webhookWorkspaceEligible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The composable reads state.data to pick the list, the detail for targetId, or an unavailable
 * message. Buttons call load, beginEdit, save and write, and onSelect, onOpenContext and
 * onSessionExpired are passed through to them.
 */
@Composable
fun TargetsScreen(
  api: ForwardslashApi,
  workspaceId: String,
  state: TargetSettingsState,
  onSessionExpired: () -> Unit,
  targetId: String?,
  onSelect: (String?) -> Unit,
  onOpenContext: (String, String, String) -> Unit,
  modifier: Modifier = Modifier,
) {
  val scope = rememberCoroutineScope()
  // This can be null when the view has no lifecycle owner; the add and remove calls below then do
  // nothing, and only composition disposal resets the state.
  val lifecycleOwner = LocalView.current.findViewTreeLifecycleOwner()
  // The open archive review dialog; null means the dialog is hidden.
  val reviewState = remember { mutableStateOf<TargetWriteReview?>(null) }
  // Shows the "Pending change" dialog only while state.pending is also set; load and every hide
  // path reset it to false.
  val pendingState = remember { mutableStateOf(false) }
  // A counter used only as a LaunchedEffect key: incrementing it re-runs the keyed load.
  val reload = remember { mutableStateOf(0) }
  DisposableEffect(lifecycleOwner, state) {
    // Marking the screen visible before the keyed LaunchedEffect runs keeps load's visibility
    // guard from rejecting the first load.
    state.visible = true
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> {
          state.visible = true
          // A repeated load while one is still running returns early, so this start event and the
          // keyed effect do not start two loads.
          load(state, scope, pendingState, reviewState, onSessionExpired, api, workspaceId)
        }
        // Hiding clears fresh and role, and mutable requires both, so every edit and write stays
        // disabled until a new load repopulates them.
        Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
          // A new generation makes results of requests started before hiding stale.
          state.visibilityGeneration += 1
          state.visible = false
          state.fresh = false
          state.role = null
          state.reviewed = null
          reviewState.value = null
          pendingState.value = false
        }
        else -> Unit
      }
    }
    lifecycleOwner?.lifecycle?.addObserver(observer)
    // This mirrors the ON_STOP reset, so leaving composition also strands in-flight coroutines on
    // an old generation.
    onDispose {
      lifecycleOwner?.lifecycle?.removeObserver(observer)
      state.visible = false
      state.visibilityGeneration += 1
      state.fresh = false
      state.role = null
      state.reviewed = null
      reviewState.value = null
      pendingState.value = false
    }
  }
  LaunchedEffect(api, workspaceId, reload.value) {
    load(state, scope, pendingState, reviewState, onSessionExpired, api, workspaceId)
  }

  val data = state.data
  // This is null when no id is selected or the id is not in the loaded items, and the detail
  // branch then falls through to the unavailable state.
  val active = data?.items?.firstOrNull { it.id == targetId }
  // While a load or write runs, idle is false, which disables navigation, Refresh, Retry and the
  // dialog buttons.
  val idle = !state.busy && !state.loading
  // Changes need idle, fresh data, an admin or owner role, canManage, and no write in flight. Any
  // one failing, for example role null after a hide, disables Save, Confirm, Edit and Archive.
  val mutable = idle && state.fresh &&
    state.role in setOf("admin", "owner") && data?.canManage == true && state.pending == null
  Column(
    modifier.fillMaxSize().padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      if (targetId != null) TextButton(onClick = { onSelect(null) }, enabled = idle) { Text("Back") }
      else if (data?.canManage == true) {
        FsOutlinedButton(
          onClick = { beginEdit(state, null) },
          enabled = mutable && state.draft == null,
        ) { Text("New target") }
      }
      TextButton(
        onClick = { load(state, scope, pendingState, reviewState, onSessionExpired, api, workspaceId) },
        enabled = idle,
      ) { Text("Refresh") }
    }
    if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The error banner is suppressed while the editor dialog is open.
    if (!state.editorOpen) state.error?.let { FsBanner(it, true) }
    state.notice?.let { FsBanner(it) }
    if (data?.optionsUnavailable == true) {
      FsBanner("Target choices are unavailable. Previous values remain read-only.", true)
    }
    // A pending command stays here until state.pending is cleared. Retry resends the same command,
    // which write accepts because it equals state.pending.
    state.pending?.let { pending ->
      FsCard {
        Text("Saving...")
        TextButton(
          onClick = { write(state, scope, reviewState, onSessionExpired, onSelect, api, workspaceId, reload, pending) },
          enabled = idle,
        ) { Text("Retry") }
      }
    }
    // A draft kept after the editor was closed can be reopened or discarded; discarding also
    // clears the baseline and the conflict flag, and beginEdit refuses to start a new edit while a
    // draft remains.
    if (state.pending == null && state.draft != null && !state.editorOpen) {
      Column {
        TextButton(onClick = { state.editorOpen = true }, enabled = mutable) { Text("Edit") }
        TextButton(
          onClick = {
            state.draft = null
            state.baseline = null
            state.conflict = false
          },
          enabled = idle,
        ) { Text("Discard") }
      }
    }
    Text(
      "Progress counts events across this workspace. The owner is accountable; linked records provide context and do not filter the metric.",
      style = MaterialTheme.typography.bodySmall,
    )

    // This manual Load button appears only when nothing is loading and no data exists.
    if (!state.loading && data == null) TextButton(
      onClick = { load(state, scope, pendingState, reviewState, onSessionExpired, api, workspaceId) },
    ) { Text("Load") }
    if (targetId == null) {
      LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(data?.items.orEmpty(), key = { it.id }) { target ->
          Column { TargetRowContent(target, idle, onSelect) }
        }
        // "No targets" shows only after a successful empty load, never while loading or alongside
        // an error.
        if (!state.loading && data != null && data.items.isEmpty() && state.error == null) {
          item { Text("No targets") }
        }
      }
    } else if (active != null) {
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(active.name, style = MaterialTheme.typography.headlineSmall)
        Text(active.objective)
        FsCard { SelectedTargetDetails(active) }
        FsCard {
          active.links.orEmpty().forEach { link ->
            TextButton(
              onClick = { onOpenContext(link.entityType, link.entityId, link.name.orEmpty()) },
              enabled = idle,
            ) { TargetLinkLabel(link) }
          }
        }
        // The Edit and Archive buttons also need no retained draft. Archive only opens the review,
        // and nothing is written until Confirm.
        if (data?.canManage == true) {
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FsOutlinedButton(
              onClick = { beginEdit(state, active) },
              enabled = mutable && state.draft == null,
            ) { Text("Edit") }
            // The review records the generation current at click time, so a hide between opening
            // and confirming makes write reject the confirmation.
            TextButton(
              onClick = { reviewState.value = TargetWriteReview(targetArchiveCommand(active), state.visibilityGeneration) },
              enabled = mutable && state.draft == null,
            ) { Text("Archive") }
          }
        }
      }
    } else if (!state.loading && data != null) {
      // This covers a selected id that is missing from freshly loaded data, such as a target
      // removed by another session.
      FsEmptyState("Target unavailable", "Refresh Targets or return to the list.")
    }
  }
  // While a write is pending, `let {}` yields Unit, which is not null, so the elvis branch and the
  // dialog are skipped. With no pending write, the dialog shows whenever a draft exists.
  if (state.editorOpen) state.pending?.let {} ?: state.draft?.let { draft ->
    AlertDialog(
      onDismissRequest = { if (idle && state.pending == null) state.editorOpen = false },
      confirmButton = {
        TextButton(
          onClick = { save(state, scope, reviewState, onSessionExpired, onSelect, api, workspaceId, reload) },
          enabled = mutable,
        ) { Text("Save") }
      },
      dismissButton = { TextButton(onClick = { state.editorOpen = false }, enabled = idle) { Text("Close") } },
      title = {
        Column {
          Text(if (state.baseline == null) "New target" else "Edit target")
          state.error?.let { FsBanner(it, true) }
        }
      },
      text = { data?.let { targets -> TargetEditor(draft, targets, state.baseline, mutable) { state.draft = it } } },
    )
  }
  // Confirm hands write both the reviewed command and the generation saved with it, and write
  // checks them against the current state.
  val review = reviewState.value
  if (review != null) {
    // The dialog body shows the baseline's name, or nothing when the command has no baseline.
    val baseline = review.command.baseline
    AlertDialog(
      onDismissRequest = { if (idle) reviewState.value = null },
      confirmButton = {
        TextButton(
          onClick = {
            write(state, scope, reviewState, onSessionExpired, onSelect, api, workspaceId, reload, review.command, review.generation)
          },
          enabled = mutable,
        ) { Text("Confirm") }
      },
      dismissButton = { TextButton(onClick = { reviewState.value = null }, enabled = idle) { Text("Cancel") } },
      title = { Text("Review archive") },
      text = { Text(baseline?.name.orEmpty()) },
    )
  }
  // OK bumps reload, and the keyed LaunchedEffect then runs a fresh load.
  if (pendingState.value && state.pending != null) {
    AlertDialog(
      onDismissRequest = { if (idle) pendingState.value = false },
      confirmButton = {
        TextButton(
          onClick = {
            pendingState.value = false
            reload.value += 1
          },
          enabled = idle,
        ) { Text("OK") }
      },
      dismissButton = { TextButton(onClick = { pendingState.value = false }, enabled = idle) { Text("Close") } },
      title = { Text("Pending change") },
      text = { Text("Write in progress") },
    )
  }
}

// Role of the current user in the given workspace, if the response belongs to it.
internal fun role(workspaceId: String, response: ApiResponse): String? {
  // Returns null before parsing when the response is not eligible for this workspace, so a
  // response for another workspace never yields a role.
  if (!webhookWorkspaceEligible(response, workspaceId)) return null
  // The role is taken from the option whose id equals workspaceId. A missing data object, a
  // missing option or no match all give null.
  return response.body?.optJSONObject("data")
    ?.let { parseWorkspaceContext(it) }
    ?.options
    ?.firstOrNull { it.id == workspaceId }
    ?.role
}

@Composable
internal fun TargetProgress(target: CrmTarget) {
  if (!target.progressAvailable) Text("Progress unavailable")
  else {
    Text("${target.currentValue} / ${target.goalValue}", style = MaterialTheme.typography.bodyMedium)
    // Callers must set progressPercent whenever progressAvailable is true, because the `!!` throws
    // otherwise. The percentage is scaled to 0..1 and clamped, so 150 gives 1.0 and -5 gives 0.0.
    LinearProgressIndicator(
      progress = { (target.progressPercent!! / 100).coerceIn(0.0, 1.0).toFloat() },
      modifier = Modifier.fillMaxWidth(),
    )
    // The state label comes from TARGET_PROGRESS_STATES, and the percentage shows one decimal, so
    // 42.35 renders as about 42.4.
    Text(
      "${TARGET_PROGRESS_STATES[target.progressState]} · ${"%.1f".format(target.progressPercent)}%",
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

/**
 * Each edit emits a new draft copy through change, and the caller stores it back in state.draft.
 * Controls are disabled unless mutable.
 */
@Composable
private fun TargetEditor(
  draft: CrmTargetDraft,
  data: CrmTargets,
  active: CrmTarget?,
  mutable: Boolean,
  change: (CrmTargetDraft) -> Unit,
) {
  val context = LocalContext.current
  // Input is truncated to 160 characters instead of being rejected, and the objective to 500. Goal
  // is kept as text capped at 10 characters and parsed later when the save command is built.
  OutlinedTextField(
    draft.name,
    { change(draft.copy(name = it.take(160))) },
    Modifier.fillMaxWidth(),
    enabled = mutable,
    label = { Text("Name") },
    singleLine = true,
  )
  OutlinedTextField(
    draft.objective,
    { change(draft.copy(objective = it.take(500))) },
    Modifier.fillMaxWidth(),
    enabled = mutable,
    label = { Text("Objective") },
  )
  // An unknown metric key shows the placeholder "Metric". The menu lists TARGET_METRICS entries as
  // id and label pairs.
  TargetMenu(TARGET_METRICS[draft.metric] ?: "Metric", TARGET_METRICS.toList(), mutable) { change(draft.copy(metric = it)) }
  OutlinedTextField(
    draft.goalValue,
    { change(draft.copy(goalValue = it.take(10))) },
    Modifier.fillMaxWidth(),
    enabled = mutable,
    label = { Text("Goal") },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    singleLine = true,
  )
  Text("Date range uses midnight UTC. The end date is exclusive.", style = MaterialTheme.typography.bodySmall)
  // Dates are stored as ISO strings, and the note above says the range starts at midnight UTC with
  // an exclusive end.
  FsOutlinedButton({ context.pickDate(draft.rangeStart) { change(draft.copy(rangeStart = it)) } }, enabled = mutable) { Text("Start ${draft.rangeStart}") }
  FsOutlinedButton({ context.pickDate(draft.rangeEnd) { change(draft.copy(rangeEnd = it)) } }, enabled = mutable) { Text("End ${draft.rangeEnd}") }
  // The owner label falls back to the baseline's ownerName when the owner is no longer among the
  // options, then to "Choose owner".
  TargetMenu(
    data.owners.firstOrNull { it.id == draft.ownerId }?.name ?: active?.ownerName ?: "Choose owner",
    data.owners.map { it.id to it.name },
    mutable,
  ) { change(draft.copy(ownerId = it)) }
  Text("Context links", style = MaterialTheme.typography.titleMedium)
  // A link's label comes from the current choices, then from the baseline's stored link, then
  // "Unavailable record". Existing links stay listed even when their record is no longer offered.
  draft.links.forEach { link ->
    val name = data.choices(link.entityType).firstOrNull { it.id == link.entityId }?.name
      ?: active?.links?.firstOrNull { it.entityType == link.entityType && it.entityId == link.entityId }?.name
      ?: "Unavailable record"
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      Text("${TARGET_LINK_TYPES[link.entityType]}: $name", Modifier.weight(1f))
      // Removal matches by equality on TargetLinkInput, and the list subtraction drops the first
      // equal entry.
      TextButton(onClick = { change(draft.copy(links = draft.links - link)) }, enabled = mutable) { Text("Remove") }
    }
  }
  // Each link type gets its own add menu that leaves out records already linked, so duplicates
  // cannot be added. Every menu is disabled once the draft holds 20 links.
  TARGET_LINK_TYPES.forEach { (type, label) ->
    val available = data.choices(type)
      .filter { option -> draft.links.none { it.entityType == type && it.entityId == option.id } }
    TargetMenu(
      "Add ${label.lowercase()}",
      available.map { it.id to it.name },
      mutable && available.isNotEmpty() && draft.links.size < 20,
    ) { change(draft.copy(links = draft.links + TargetLinkInput(type, it))) }
  }
}

/**
 * A dropdown button that reports the chosen option's id, not its label.
 */
@Composable
private fun TargetMenu(
  label: String,
  options: List<Pair<String, String>>,
  enabled: Boolean,
  selected: (String) -> Unit,
) {
  var open by remember { mutableStateOf(false) }
  Box {
    FsOutlinedButton({ open = true }, enabled = enabled && options.isNotEmpty()) { Text(label) }
    // The menu expands only while both open and enabled, so disabling the control hides an open
    // menu. Picking an item closes it before calling selected.
    DropdownMenu(open && enabled, { open = false }) {
      options.forEach { (id, name) -> TextButton({ open = false; selected(id) }) { Text(name) } }
    }
  }
}

// Opens a date picker on the given ISO date, falling back to today in UTC.
private fun Context.pickDate(value: String, selected: (String) -> Unit) {
  // An unparsable or empty value opens on today's UTC date, and the draft is untouched until a
  // date is picked.
  val current = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now(ZoneOffset.UTC))
  // The platform dialog counts months from 0, so January arrives as 0, and the callback adds 1.
  // LocalDate.toString gives yyyy-MM-dd.
  DatePickerDialog(this, { _, year, month, day -> selected(LocalDate.of(year, month + 1, day).toString()) },
    current.year, current.monthValue - 1, current.dayOfMonth).show()
}

/**
 * Callers are the lifecycle observer, the keyed effect, and the Refresh and Load buttons.
 */
private fun load(
  state: TargetSettingsState,
  scope: CoroutineScope,
  pending: androidx.compose.runtime.MutableState<Boolean>,
  review: androidx.compose.runtime.MutableState<TargetWriteReview?>,
  unauthorized: () -> Unit,
  api: ForwardslashApi,
  workspaceId: String,
  reloading: Boolean = false,
  force: Boolean = false,
) {
  // Does nothing while hidden or while another load or write runs, so overlapping triggers
  // collapse into one.
  if (!state.visible || state.loading || state.busy) return
  // The generation is captured before launching, and the coroutine compares it so a hide in
  // between leaves state alone.
  val generation = state.visibilityGeneration
  // Clearing fresh and role here disables every change until a load completes, and any open review
  // or pending dialog is dropped too.
  state.loading = true; state.fresh = false; state.role = null
  state.reviewed = null
  pending.value = false
  review.value = null
  state.error = null
  scope.launch {
    load(workspaceId, generation, reloading, force, state.pending, api, state, unauthorized, pending)
  }
}

/**
 * Starts editing the given target, or a new one when target is null. It repeats the screen's
 * mutable checks and also refuses when choice options are unavailable.
 */
private fun beginEdit(state: TargetSettingsState, target: CrmTarget?) {
  val data = state.data
  if (!state.visible || !state.fresh || state.role !in setOf("admin", "owner") ||
    data?.canManage != true || data.optionsUnavailable || state.loading || state.busy ||
    state.pending != null
  ) return
  // Only one draft may exist, and a retained draft must be resumed or discarded first.
  if (state.draft != null) { state.error = "Resume or discard the retained draft before starting another Target edit."; return }
  // The baseline tells save and the editor title whether this is an update or a creation, and it
  // supplies fallback owner and link names.
  state.baseline = target
  state.draft = target?.toDraft() ?: newTargetDraft(data)
  state.editorOpen = true; state.conflict = false; state.error = null
}

/**
 * The single write path for save, archive confirmation and Retry.
 */
private fun write(
  state: TargetSettingsState,
  scope: CoroutineScope,
  reviewState: androidx.compose.runtime.MutableState<TargetWriteReview?>,
  onSessionExpired: () -> Unit,
  onSelect: (String?) -> Unit,
  api: ForwardslashApi,
  workspaceId: String,
  reload: MutableState<Int>,
  command: TargetWriteCommand,
  previewGeneration: Long? = null,
) {
  val current = state.pending
  // With a write already pending, only the identical command passes, which lets Retry through and
  // blocks any other command.
  if (!state.visible || state.loading || state.busy || current != null && current != command) return
  // A new write needs canStartTargetWrite on the current data and freshness, plus an admin or
  // owner role. On failure the review closes and the user is told to refresh.
  if (current == null && (!canStartTargetWrite(command, state.data, state.fresh, false) ||
      state.role !in setOf("admin", "owner"))
  ) {
    reviewState.value = null
    state.error = "Refresh and review the current Target before changing it."
    return
  }
  // Archive also needs an open review for exactly this command, stamped with the caller's
  // generation, and canConfirmTargetArchive must accept it for the current visibility and
  // generation.
  if (current == null && command.action == "archive") {
    val review = reviewState.value
    if (review?.command != command) {
      reviewState.value = null
      state.error = "Refresh and review the current Target before changing it."
      return
    }
    if (review?.generation != previewGeneration || !canConfirmTargetArchive(
        reviewState.value,
        state.data,
        state.fresh,
        false,
        state.visible,
        state.visibilityGeneration,
      )
    ) {
      reviewState.value = null
      state.error = "Refresh and review the current Target before changing it."
      return
    }
  }
  // Recording the command as pending before launching hides the editor, shows the Saving card with
  // Retry, and makes later different commands bail out above.
  state.pending = command
  state.reviewed = null
  state.busy = true; state.fresh = false; state.editorOpen = false
  state.error = null; state.notice = null; reviewState.value = null
  val generation = state.visibilityGeneration
  scope.launch {
    writeTarget(onSessionExpired, state, generation, current, command, onSelect, api, workspaceId, reload)
  }
}

/**
 * Builds a save command from the draft and baseline and passes it to write.
 */
private fun save(
  state: TargetSettingsState,
  scope: CoroutineScope,
  reviewState: androidx.compose.runtime.MutableState<TargetWriteReview?>,
  onSessionExpired: () -> Unit,
  onSelect: (String?) -> Unit,
  api: ForwardslashApi,
  workspaceId: String,
  reload: MutableState<Int>,
) {
  val data = state.data ?: return
  val draft = state.draft ?: return
  // A conflict flag, stale data or any running work blocks saving, and the draft and editor stay
  // as they were.
  if (state.pending != null || state.conflict || !state.fresh || state.busy || state.loading) return
  // targetSaveCommand may throw on invalid fields, and its message, or a generic prompt, becomes
  // state.error while the draft is kept.
  runCatching {
    targetSaveCommand(draft, data, state.baseline)
  }.onSuccess {
    write(state, scope, reviewState, onSessionExpired, onSelect, api, workspaceId, reload, it)
  }.onFailure {
    state.error = it.message ?: "Review the Target fields."
  }
}

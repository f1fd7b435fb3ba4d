/*
 * Draws the campaign draft editor from one CampaignBuilderView snapshot and sends every user
 * action back to CampaignBuilderWorkspace or the native draft API. The selected tab picks which
 * field section is shown. Each field change copies the current edit with one property replaced and
 * passes it through a single onEdit callback to workflow.update. The tab, preparation and discard
 * states belong to the caller, and this code only writes them. The flags loading and pending show
 * the progress bar and disable every action button, so no second request can start while one is
 * running.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CampaignBuilderEdit
import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Renders nothing on its own beyond the column, and all of its state comes in through parameters.
 * The view is read fresh on each recomposition, and the MutableState parameters are the only
 * values it writes back.
 */
@Composable
internal fun CampaignBuilderEditorDialogContent(
    view: CampaignBuilderView,
    tab: MutableState<String>,
    workflow: CampaignBuilderWorkspace,
    token: String,
    preparation: MutableState<String?>,
    api: ForwardslashApi,
    workspaceId: String,
    campaignId: String,
    scope: CoroutineScope,
    discard: MutableState<CampaignDiscardReview?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Saving updates the draft only. It does not send email or activate a workflow.",
        )
        // The same two flags also gate the enabled state of every button below.
        if (view.loading || view.pending) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        val source = view.source
        val edit = view.edit
        // The sections need both the saved source and the working edit, so while either is null
        // only the notice, status text, errors and buttons appear.
        if (source != null && edit != null) {
            Text(
                "Saved draft v${source.version}; sender " +
                    source.sender.ifEmpty { "workspace default" },
            )
            if (!view.writable) {
                Text(
                    "Read only until current access, source and request " +
                        "recovery are confirmed.",
                )
            }
            val selectedTab = readTab(tab)
            // The enabled argument is true even when the view is not writable, so sections can
            // still be switched in read-only mode.
            CampaignChoice(
                "Section",
                selectedTab,
                listOf("Content", "Orchestration", "Audience", "Canvas")
                    .map { it to it },
                true,
            ) { next -> writeTab(tab, next) }
            // A change is dropped when view.scope is null. Otherwise update receives the source
            // and edit that the change was based on, together with the new edit.
            val onEdit: (CampaignBuilderEdit) -> Unit = { next ->
                view.scope?.let { authorized ->
                    workflow.update(token, authorized, source, edit, next)
                }
            }
            // Keyed by scope and source so the section fields reset when either changes.
            key(view.scope, source) {
                // There is no else branch, so a tab value outside the four listed sections shows
                // no fields.
                when (selectedTab) {
                    "Content" -> {
                        CampaignText(
                            "Campaign name", edit.name, view.writable,
                            { value -> onEdit(edit.copy(name = value)) },
                        )
                        // The empty-string value stands for the option that keeps the saved
                        // sender.
                        CampaignChoice(
                            "Sender", edit.sender,
                            listOf(
                                "" to "Preserve saved sender",
                                "avery" to "avery",
                                "rowan" to "rowan",
                            ),
                            view.writable,
                        ) { value -> onEdit(edit.copy(sender = value)) }
                        // Steps are kept as Int but offered as strings. For example, picking "Step
                        // 3" sends "3", and toInt turns it back into step = 3.
                        CampaignChoice(
                            "Builder step", edit.step.toString(),
                            (1..4).map { it.toString() to "Step $it" },
                            view.writable,
                        ) { value -> onEdit(edit.copy(step = value.toInt())) }
                        CampaignChoice(
                            "Recipient type", edit.recipientMode,
                            listOf(
                                "ids", "contacts", "emails", "list",
                            ).map { it to it },
                            view.writable,
                        ) { value ->
                            onEdit(edit.copy(recipientMode = value))
                        }
                        CampaignText(
                            "Recipients or list ID", edit.recipientInput,
                            view.writable,
                            { value -> onEdit(edit.copy(recipientInput = value)) },
                        )
                        CampaignText(
                            "Email subject", edit.subject, view.writable,
                            { value -> onEdit(edit.copy(subject = value)) },
                        )
                        CampaignText(
                            "Email body (saved markup remains text)",
                            edit.body,
                            view.writable,
                            { value -> onEdit(edit.copy(body = value)) },
                        )
                    }
                    "Orchestration" -> CampaignOrchestrationFields(
                        edit,
                        view.choices,
                        view.writable,
                        onEdit,
                    )
                    "Audience" -> CampaignAudienceFields(
                        edit,
                        view.choices,
                        view.writable,
                        onEdit,
                    )
                    "Canvas" -> CampaignCanvasFields(
                        source,
                        edit,
                        view.writable,
                        onEdit,
                    )
                }
            }
        }
        view.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        view.message?.let { Text(it) }
        // The draft returned by open is stored in preparation for the caller to show. The button
        // is enabled only when nothing is busy and either the workflow has a preparation anchor
        // for this token or the API still holds a draft for this workspace and campaign.
        TextButton(
            onClick = {
                preparation.value = api.nativeCampaignDrafts.open(
                    token,
                    workspaceId,
                    campaignId,
                )
            },
            enabled = !view.pending && !view.loading &&
                (
                    workflow.preparationAnchor(token) != null ||
                        api.nativeCampaignDrafts.retainedFor(
                            workspaceId,
                            campaignId,
                        )
                    ),
        ) { Text("Open previewed changes") }
        // A held view means the outcome of an earlier save is unknown. prepareRecovery is called
        // with false, and nothing is launched here.
        if (view.held) {
            Text(
                "The original save may already have committed. Its reviewed " +
                    "body and key remain retained in this API session.",
            )
            TextButton(
                onClick = { workflow.prepareRecovery(token, false) },
                enabled = !view.pending && !view.loading,
            ) { Text("Start new recovery") }
        }
        // prepareRelease runs inside a coroutine in the given scope (its reads on the IO
        // dispatcher), so the click returns at once and progress is reported through later view
        // snapshots.
        if (view.held || view.needsRead) {
            TextButton(
                onClick = {
                    scope.launch { prepareReleaseOnIo(workflow, token) }
                },
                enabled = !view.pending && !view.loading,
            ) { Text("Read latest saved draft") }
        }
        TextButton(
            onClick = {
                if (view.dirty && !view.held && !view.needsRead) {
                    discard.requestDiscard(view, "refresh")
                } else {
                    scope.load(
                        workflow,
                        token,
                        workspaceId,
                        campaignId,
                    )
                }
            },
            enabled = !view.pending && !view.loading,
        ) { Text("Refresh saved draft") }
    }
}

/**
 * Reads the selected section.
 */
private fun readTab(value: MutableState<String>): String = value.value

/**
 * Selects the given section.
 */
private fun writeTab(
    value: MutableState<String>,
    next: String,
) {
    // Writing the state triggers recomposition, and the when block then shows the newly chosen
    // section.
    value.value = next
}

/**
 * Loads the saved draft in this coroutine scope.
 */
private fun CoroutineScope.load(
    workflow: CampaignBuilderWorkspace,
    token: String,
    workspaceId: String,
    campaignId: String,
) {
    // Starts load without waiting for it and keeps no Job, so it ends early only if the receiving
    // scope is cancelled. The load reads the network, so it runs on the IO dispatcher.
    launch(Dispatchers.IO) { workflow.load(token, workspaceId, campaignId) }
}

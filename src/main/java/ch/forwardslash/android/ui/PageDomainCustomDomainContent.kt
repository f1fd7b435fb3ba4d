/*
 * Draws the custom-domain section of a page as Compose content inside a column. Every piece of
 * state it uses is a MutableState passed in by the caller, so the caller owns that state and it
 * outlives recomposition. Verify, Detach and Attach do not run anything when tapped: they only
 * store a command in confirmation. Only two buttons call out: the retry button calls write with
 * the held command, and the refresh button calls refresh with the same state holders. The view
 * shows progress, banners, the current domain with its DNS record, and, for owners with no domain,
 * a way to pick a hostname.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDomain
import ch.forwardslash.android.data.NativePageDomainSnapshot
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageDomainChoice
import ch.forwardslash.android.data.PageDomainCommand
import ch.forwardslash.android.data.canStartPageDomainCommand
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.normalizeNativePageDomain

import kotlinx.coroutines.CoroutineScope

/**
 * enabled gates the ordinary actions. The retry button ignores it and checks parentEnabled, role
 * and the two progress flags instead. When pendingJson is set but held is null, the view shows an
 * error banner in place of the retry button.
 */
@Composable
internal fun ColumnScope.PageDomainCustomDomainContent(
    pageStatus: String,
    parentEnabled: Boolean,
    enabled: Boolean,
    role: String,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    snapshot: MutableState<NativePageDomainSnapshot?>,
    choices: MutableState<List<PageDomainChoice>?>,
    fresh: MutableState<Boolean>,
    choicesFresh: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    choiceError: MutableState<String?>,
    pendingJson: MutableState<String?>,
    confirmation: MutableState<PageDomainCommand?>,
    hostname: MutableState<String>,
    menu: MutableState<Boolean>,
    api: ForwardslashApi,
    scope: CoroutineScope,
    presentation: NativePagePresentation,
    onBusyChanged: (Boolean) -> Unit,
    onSessionExpired: () -> Unit,
    onPageChanged: () -> Unit,
    pageId: String,
    held: PageDomainCommand?,
    current: NativePageDomain?
) {
    Text("Custom domain", style = MaterialTheme.typography.titleMedium)
    // The bar appears if either flag is set. The retry and refresh buttons check the same two
    // flags, so they are disabled while the bar is showing.
    if (loading.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    error.value?.let { FsBanner(it, isError = true) }
    notice.value?.let { FsBanner(it) }
    choiceError.value?.let { FsBanner(it, isError = true) }
    // A non-null pendingJson means an earlier change has an unknown outcome. The banner appears
    // whether or not held could be produced.
    pendingJson.value?.let {
        FsBanner(
            "A domain change is unconfirmed. Refreshing does not prove whether it was applied. Its original request and retry key are retained."
        )
        if (held != null) {
            // The retry passes held to write unchanged, together with every state holder, so write
            // can update loading, busy, snapshot, choices and the messages directly.
            TextButton(
                enabled = parentEnabled &&
                    role == "owner" &&
                    !loading.value &&
                    !busy.value,
                onClick = {
                    write(
                        parentEnabled,
                        role,
                        pageStatus,
                        onBusyChanged,
                        api,
                        presentation,
                        scope,
                        pendingJson,
                        loading,
                        busy,
                        snapshot,
                        choices,
                        fresh,
                        choicesFresh,
                        confirmation,
                        error,
                        notice,
                        onSessionExpired,
                        onPageChanged,
                        choiceError,
                        pageId,
                        held
                    )
                }
            ) { Text("Verify unconfirmed change") }
        } else {
            // There is no retry button on this path, so the user cannot resend a request that
            // could not be read.
            FsBanner(
                "The saved domain request could not be read. Start no further domain changes in this view.",
                isError = true
            )
        }
    }
    // Shown whenever a snapshot exists but fresh is false.
    if (!fresh.value && snapshot.value != null) Text("Earlier snapshot")

    val domain = current
    if (domain != null) {
        Text(
            domain.domain,
            style = MaterialTheme.typography.titleSmall
        )
        Text("Status: ${pageLabel(domain.status)}")
        // All three record fields must be non-null for DNS details to show. If any one is missing,
        // the code falls through to the check below.
        if (
            domain.recordType != null &&
            domain.recordName != null &&
            domain.recordValue != null
        ) {
            Text("DNS record type: ${domain.recordType}")
            Text(
                "DNS record name: " +
                    domain.recordName.ifEmpty { "(apex)" }
            )
            Text("DNS record value: ${domain.recordValue}")
        } else if (domain.status != "verified") {
            Text("DNS instructions are not available in this snapshot.")
        }
        // If formatTaskDueAt returns null, the fallback text is shown instead.
        domain.verifiedAt?.let { Text("Verified ${formatTaskDueAt(it) ?: "Time unavailable"}") }
        domain.lastError?.let { FsBanner(it, isError = true) }
        Row {
            // Disabled once the status is "verified". Tapping only builds the command and puts it
            // in confirmation.
            TextButton(
                enabled = enabled && domain.status != "verified",
                onClick = {
                    confirmation.value = command(pageId, domain, "verify", domain.domain)
                }
            ) { Text("Verify") }
            // Detach requires the page status to be exactly "draft". The line below the row
            // explains why to users of non-draft pages.
            TextButton(
                enabled = enabled && pageStatus == "draft",
                onClick = {
                    confirmation.value = command(pageId, domain, "detach", domain.domain)
                }
            ) { Text("Detach") }
        }
        if (pageStatus != "draft") Text("Unpublish this page before detaching its custom domain.")
        if (domain.status != "verified") {
            TextButton(
                // Attach only when a Pages-enabled workspace domain covers this hostname.
                enabled = enabled &&
                    choicesFresh.value &&
                    choices.value.orEmpty().any {
                        // A choice covers the domain if it is the same name or a dot-separated
                        // suffix. For example, "shop.example.com" matches "example.com", but
                        // "badexample.com" does not, because ".example.com" is required.
                        it.pagesEnabled &&
                            (domain.domain == it.domain || domain.domain.endsWith("." + it.domain))
                    },
                onClick = {
                    confirmation.value = command(pageId, domain, "attach", domain.domain)
                }
            ) { Text("Attach and show DNS instructions") }
        }
    }
    // The empty-state text needs fresh to be true, so it is not shown while the absence of a
    // domain is unconfirmed.
    if (current == null && fresh.value) Text("No custom domain is attached.")
    // Non-owners only see this explanation. The picker below is offered only to an owner when
    // there is no current domain.
    if (role != "owner") {
        Text("Only a workspace owner can attach, verify or detach a custom domain.")
    } else if (current == null) {
        Text(
            "Use an existing verified workspace domain with Pages enabled, " +
                "or a subdomain of it. Register and verify ownership in " +
                "workspace Domains first."
        )
        Box {
            OutlinedButton(
                enabled = enabled && choicesFresh.value,
                onClick = { menu.value = true }
            ) { Text("Choose verified domain") }
            // expanded also checks enabled and choicesFresh. A menu left open closes when either
            // one becomes false, without menu being reset.
            DropdownMenu(
                expanded = menu.value && enabled && choicesFresh.value,
                onDismissRequest = { menu.value = false }
            ) {
                // Only Pages-enabled choices are listed. Picking one overwrites hostname with that
                // domain, and the user can then edit it into a subdomain.
                choices.value.orEmpty().filter { it.pagesEnabled }.forEach { c ->
                    DropdownMenuItem(
                        text = { Text(c.domain) },
                        onClick = {
                            hostname.value = c.domain
                            menu.value = false
                        }
                    )
                }
            }
        }
        OutlinedTextField(
            value = hostname.value,
            onValueChange = { if (it.length <= 253) hostname.value = it },
            label = {
                Text("Workspace domain or subdomain")
            },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        )
        // runCatching turns any exception from normalization into null. Invalid input therefore
        // produces no candidate and leaves the attach button disabled.
        val normalized = runCatching { normalizeNativePageDomain(hostname.value) }.getOrNull()
        val candidate = normalized?.let {
            // current is null on this branch, so the command is built with no existing domain.
            command(pageId, current, "attach", it)
        }
        // The button needs a candidate, enabled, and a true result from canStartPageDomainCommand.
        // That check is given the snapshot, the choices, both freshness flags, the role and the
        // page status.
        TextButton(
            enabled = candidate != null && enabled && canStartPageDomainCommand(
                candidate,
                snapshot.value,
                choices.value,
                fresh.value,
                choicesFresh.value,
                role,
                pageStatus,
                false
            ),
            onClick = { candidate?.let { confirmation.value = it } }
        ) { Text("Attach and show DNS instructions") }
    }
    // Refresh ignores enabled and the role. It is blocked only while loading or busy, so even a
    // non-owner can reload the snapshot and choices.
    TextButton(
        enabled = !loading.value && !busy.value,
        onClick = {
            refresh(
                scope,
                loading,
                busy,
                fresh,
                choicesFresh,
                error,
                choiceError,
                onSessionExpired,
                pageId,
                api,
                snapshot,
                choices
            )
        }
    ) { Text("Refresh domain") }

}

/*
 * The shell's "Settings" screen: a list of the settings pages, and the chosen page in its place.
 * Back (or "All settings") returns to the list; Sessions returns to Security, a page opened from
 * Domains to Domains. The holds and per-page states live here, so a held request survives leaving
 * its page.
 */
package ch.forwardslash.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmAccountUser
import ch.forwardslash.android.data.ForwardslashApi

/**
 * Each name here must match a branch of the when in SettingsScreen. "Sessions" and "Domain page"
 * are not listed, so they open only from Security and Domains.
 */
internal val SETTINGS_PAGES = listOf("Account", "Security", "Notifications", "Mailboxes", "Email", "Domains", "Organization", "Team", "Retention", "Safety caps", "Suppression", "Do-not-call", "Templates", "Webhooks")

@Composable
internal fun SettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    role: String? = null,
    onAccountChanged: (CrmAccountUser) -> Unit = {},
    onIdentityChanged: (ApiResponse) -> Unit = {},
) {
    // page is keyed on workspaceId, so switching workspace returns to the list; null stands for
    // the list.
    var page by remember(workspaceId) { mutableStateOf<String?>(null) }
    // The holds object is passed to Email, Retention, Safety caps, Suppression and Do-not-call; it
    // and the page states are keyed on workspaceId, so they survive page changes but not a
    // workspace switch.
    val holds = remember(workspaceId) { SettingsMutationHolds() }
    val webhooks = remember(workspaceId) { WebhookSettingsState() }
    val templates = remember(workspaceId) { TemplateSettingsState() }
    val domains = remember(workspaceId) { DomainSettingsState() }
    // The page id picked on Domains, read by the Domain page branch.
    var domainPage by remember(workspaceId) { mutableStateOf<String?>(null) }
    // Back is handled only while a page is open: from Sessions it goes to Security, from Domain
    // page to Domains, from any other page to the list.
    BackHandler(enabled = page != null) { page = when (page) { "Sessions" -> "Security"; "Domain page" -> "Domains"; else -> null } }
    Column {
        // Unlike Back, "All settings" always goes straight to the list, even from Sessions or
        // Domain page.
        if (page != null) TextButton(onClick = { page = null }) { Text("All settings") }
        when (page) {
            null -> {
                Text("Settings", style = MaterialTheme.typography.headlineSmall)
                SETTINGS_PAGES.forEach { TextButton(onClick = { page = it }) { Text(it) } }
            }
            "Account" -> AccountSettingsScreen(api, onSessionExpired, onAccountChanged)
            "Security" -> SecuritySettingsScreen(api, onSessionExpired, onOpenSessions = { page = "Sessions" })
            "Sessions" -> AuthSessionsScreen(api, onSessionExpired, onBack = { page = "Security" })
            "Notifications" -> NotificationSettingsScreen(api, onSessionExpired)
            "Mailboxes" -> PersonalMailboxesScreen(api, workspaceId, onSessionExpired)
            "Email" -> EmailSettingsScreen(api, workspaceId, holds, onSessionExpired)
            "Domains" -> DomainSettingsScreen(api, workspaceId, domains, onSessionExpired, onOpenPage = { id, _ -> domainPage = id; page = "Domain page" })
            "Domain page" -> PagesScreen(api, onSessionExpired, enabled = true, pageId = domainPage, onBack = { page = "Domains" }, workspaceId = workspaceId)
            "Organization" -> OrganizationSettingsScreen(api, workspaceId, onSessionExpired)
            "Team" -> TeamSettingsScreen(api, workspaceId, onSessionExpired, onIdentityChanged)
            "Retention" -> RetentionSettingsScreen(api, workspaceId, holds, onSessionExpired)
            "Safety caps" -> SafetySettingsScreen(api, holds, onSessionExpired)
            // Exports (and so the suppression export) are for workspace owners.
            "Suppression" -> SafetyRegisterScreen(api, "suppression", role == "owner", holds, onSessionExpired)
            "Do-not-call" -> SafetyRegisterScreen(api, "dnc", role == "owner", holds, onSessionExpired)
            "Templates" -> TemplateSettingsScreen(api, workspaceId, templates, onSessionExpired)
            "Webhooks" -> WebhookSettingsScreen(api, workspaceId, webhooks, onSessionExpired)
        }
    }
}

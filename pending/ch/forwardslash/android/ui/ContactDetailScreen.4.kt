/*
 * Lets the user pick a lawful basis for one contact from a fixed option list, save it through the
 * API, and show or hide that contact's consent history. The remembered state holders keyed on
 * contactId reset the progress flags, history and error when the contact changes. Both network
 * actions run in the composition's coroutine scope. After a save returns, its result is applied
 * only while the section is still mounted and the caller's currentChangesAllowed lambda still
 * returns true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.ContactConsentEvent
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.launch

@Composable
internal fun ContactConsentSection(
    profile: ContactProfile,
    api: ForwardslashApi,
    contactId: String,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    currentChangesAllowed: () -> Boolean,
) {
    // Also keyed on profile.lawfulBasis, so a new basis from the caller resets the dropdown to it.
    // A null basis becomes the empty string, which shows as "Not recorded" and keeps the save
    // button disabled.
    val selectedBasis = remember(contactId, profile.lawfulBasis) { mutableStateOf(profile.lawfulBasis ?: "") }
    val basisMenuOpen = remember { mutableStateOf(false) }
    val loadingHistory = remember(contactId) { mutableStateOf(false) }
    val saving = remember(contactId) { mutableStateOf(false) }
    val history = remember(contactId) { mutableStateOf<List<ContactConsentEvent>?>(null) }
    val error = remember(contactId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so the coroutines launched below call the newest lambda
    // passed in, not the one captured when the button was clicked.
    val allowChanges = rememberUpdatedState(currentChangesAllowed)
    // Tracks whether the section is still in composition, so late results can be dropped.
    val mounted = remember { mutableStateOf(true) }
    // The Unit key runs this once each time the section enters composition, and onDispose clears
    // the flag when it leaves.
    DisposableEffect(Unit) {
        mounted.value = true
        onDispose { mounted.value = false }
    }

    FsCard {
        Text("Lawful basis", style = MaterialTheme.typography.titleMedium)
        Box(contentAlignment = Alignment.TopStart) {
            // The menu cannot open while a save is in flight, so the value shown stays the value
            // being sent.
            TextButton(onClick = { basisMenuOpen.value = true }, enabled = !saving.value) {
                Text(selectedBasis.value.ifBlank { "Not recorded" })
            }
            DropdownMenu(expanded = basisMenuOpen.value, onDismissRequest = { basisMenuOpen.value = false }) {
                ContactConsent.lawfulBasisOptions.forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        selectedBasis.value = option
                        basisMenuOpen.value = false
                    })
                }
            }
        }
        Text("Source: ${profile.basisSource ?: "Not recorded"}", style = MaterialTheme.typography.bodySmall)
        Text("Recorded: ${profile.basisRecordedAt ?: "Not recorded"}", style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = {
                if (mounted.value && allowChanges.value()) {
                saving.value = true
                error.value = null
                scope.launch {
                    try {
                        api.saveContactLawfulBasis(contactId, selectedBasis.value, selectedBasis.value.trim())
                        // Checked again after the suspending call, since the section may have left
                        // or changes been disallowed meanwhile. Returning here skips onSaved, but
                        // finally still clears saving.
                        if (!mounted.value || !allowChanges.value()) return@launch
                        onSaved()
                        // History is refetched only while it is expanded (non-null). A collapsed
                        // list stays null and loads fresh when it is next opened.
                        if (history.value != null) {
                            val events = api.listContactConsents(contactId)
                            if (mounted.value && allowChanges.value()) history.value = events
                        }
                    } catch (cause: Throwable) {
                        if (!mounted.value || !allowChanges.value()) return@launch
                        // An expired session is handed to the caller instead of showing the
                        // generic error.
                        if (cause is ForwardslashApi.UnauthorizedException) {
                            onSessionExpired()
                            return@launch
                        }
                        error.value = "Could not save lawful basis."
                    } finally {
                        saving.value = false
                    }
                }
                }
            },
            enabled = mounted.value && allowChanges.value() && !saving.value &&
                selectedBasis.value.isNotBlank() && selectedBasis.value != profile.lawfulBasis,
        ) { Text(if (saving.value) "Saving…" else "Save consent") }
        TextButton(
            onClick = {
                if (history.value != null) history.value = null
                else {
                    loadingHistory.value = true
                    error.value = null
                    scope.launch {
                        try {
                            history.value = api.listContactConsents(contactId)
                        } catch (cause: Throwable) {
                            if (cause is ForwardslashApi.UnauthorizedException) onSessionExpired()
                            else error.value = "Could not load consent history."
                        } finally {
                            loadingHistory.value = false
                        }
                    }
                }
            },
            enabled = !loadingHistory.value,
        ) { Text(if (loadingHistory.value) "Loading…" else if (history.value == null) "Show history" else "Hide history") }
        history.value?.let { events ->
            if (events.isEmpty()) Text("No consent history.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            events.forEach { event -> Text("${event.basis} · ${event.source}", style = MaterialTheme.typography.bodyMedium); Text(event.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        // Save and history failures share one error slot, and each action clears it when it
        // starts.
        error.value?.let { FsBanner(it, isError = true) }
    }
}

/*
 * Supports a contact detail screen that keeps all of its UI state in Compose MutableState holders
 * passed around as plain arguments. Small accessors read and write those holders. loadProfile
 * fetches the profile on the IO dispatcher and publishes the profile or an error message, while a
 * loading flag brackets the fetch. onMergeResolved decides after a merge whether to reload or
 * leave the screen. The three *Current checks combine the mutation token, a per-action busy flag
 * and the screen's active flag. ContactProfileSections renders the profile as a lazy list whose
 * filter and search state reset when the title changes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ContactOpportunity
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ContactProfileResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseContactProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each accessor below reads or writes exactly one holder, and a write makes Compose recompose
 * whatever read that holder.
 */
private fun getProfile(state: MutableState<ContactProfile?>): ContactProfile? {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun isDeleting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleteConfirmShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleteConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMerging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMerging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEditName(state: MutableState<String>): String {
    return state.value
}

private fun getEditEmail(state: MutableState<String>): String {
    return state.value
}

private fun getEditPhone(state: MutableState<String>): String {
    return state.value
}

private fun getEditCompany(state: MutableState<String>): String {
    return state.value
}

private fun getEditRole(state: MutableState<String>): String {
    return state.value
}

private fun getEditNotes(state: MutableState<String>): String {
    return state.value
}

private fun isEditorShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditorShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMergePickerShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMergePickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMergeQuery(state: MutableState<String>): String {
    return state.value
}

private fun getMergeTargetId(state: MutableState<String>): String {
    return state.value
}

private fun isScreenActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setScreenActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The stored token is compared with the token an action captured when it started, so a later
 * action's token marks earlier ones as stale.
 */
private fun getMutationToken(state: MutableState<Long>): Long {
    return state.value
}

private fun setMutationToken(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * This is true only when the screen is flagged active and the latest canMutate callback agrees.
 * Because of the short-circuit, the callback is never invoked while the screen is inactive.
 */
private fun canChange(active: MutableState<Boolean>, canMutate: State<() -> Boolean>): Boolean {
    return isScreenActive(active) && canMutate.value()
}

private fun loadProfile(
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    contact: CrmContact,
    profile: MutableState<ContactProfile?>,
) {
    // The coroutine runs in the caller's scope, so it stops with that scope.
    scope.launch {
        setLoading(loading, true)
        // Clearing the old message first means a retry does not keep showing the previous failure
        // while it loads.
        error.value = null
        // The blocking request runs on the IO dispatcher, and the rest of the block resumes on the
        // scope's own dispatcher before touching state.
        val response = withContext(Dispatchers.IO) { api.getContactProfile(contact.id) }
        // An expired session is handed to the caller instead of being shown as an error
        if (response.status == 401) {
            onSessionExpired()
            // The flag has to be cleared before the early return, or the screen would stay in its
            // loading state after the session callback.
            setLoading(loading, false)
            return@launch
        }
        // A Failed result only sets the message, so any profile loaded earlier stays in place
        // beside the error.
        when (val result = parseContactProfile(response)) {
            is ContactProfileResult.Ready -> profile.value = result.profile
            is ContactProfileResult.Failed -> error.value = result.message
        }
        // This runs after either parse outcome, so loading ends on every path that reaches the
        // parse.
        setLoading(loading, false)
    }
}

// Reloads this contact if it survived the merge, otherwise leaves the screen
private fun onMergeResolved(
    contact: CrmContact,
    onContactGone: () -> Unit,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    profile: MutableState<ContactProfile?>,
    winnerId: String,
) {
    // For example, if this contact's id is "a" and the merge winner is "a", the profile is fetched
    // again; if the winner is "b", onContactGone is called and nothing is reloaded.
    if (winnerId == contact.id) {
        loadProfile(scope, onSessionExpired, loading, error, api, contact, profile)
    } else {
        onContactGone()
    }
}

// Each check tells whether the mutation started with the given token is still the current one
private fun mergeCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    merging: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    // The arguments are the stored token, the token this merge started with, the merging flag and
    // whether the screen may still change, in that order.
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isMerging(merging),
        canChange(active, canMutate),
    )
}

/**
 * This has the same shape as the merge check but passes the saving flag as the busy state.
 */
private fun editCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    saving: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isSaving(saving),
        canChange(active, canMutate),
    )
}

/**
 * Only the busy flag differs from the other two checks; here it is the deleting flag.
 */
private fun deleteCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    deleting: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isDeleting(deleting),
        canChange(active, canMutate),
    )
}

@Composable
private fun ContactProfileSections(
    profile: ContactProfile,
    api: ForwardslashApi,
    title: String,
    subtitle: String,
    isEditable: Boolean,
    canMutate: () -> Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPair: (String) -> Unit,
    onQualCustomerSelected: (String, String) -> Unit,
    onOpportunity: (ContactOpportunity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both holders are keyed on title, so a new title discards them and starts again from "All"
    // and an empty query, while recompositions with the same title keep the user's choices.
    val selectedFilter = remember(title) { mutableStateOf("All") }
    val searchQuery = remember(title) { mutableStateOf("") }
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The list items come from contactProfileSectionsContent. It receives the filter and query
        // holders themselves rather than their values, so it can both read and update them.
        contactProfileSectionsContent(
            isEditable,
            profile,
            onPair,
            api,
            title,
            subtitle,
            onEdit,
            onDelete,
            canMutate,
            onOpportunity,
            onQualCustomerSelected,
            selectedFilter,
            searchQuery,
        )
    }
}

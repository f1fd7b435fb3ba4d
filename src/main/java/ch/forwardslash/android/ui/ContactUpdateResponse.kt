/*
 * Sends a contact update through dispatchNativeContactParentWrite, pairing the api call with an
 * editCurrent check over this editor's instance, parent revision, visibility and mounted state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi

/**
 * Both steps are passed as lambdas, so the dispatcher decides whether and when each runs. The edit
 * key is read only when the update runs, and the dispatcher's ApiResponse is returned unchanged.
 */
internal suspend fun contactUpdateResponse(
    instance: Long,
    parentRevision: MutableState<Long>,
    showingEdit: MutableState<Boolean>,
    parentMounted: MutableState<Boolean>,
    currentChangesAllowed: State<() -> Boolean>,
    api: ForwardslashApi,
    contact: CrmContact,
    name: String,
    title: String,
    status: String,
    firstName: String,
    lastName: String,
    companyId: String,
    editKey: MutableState<String>,
): ApiResponse? = dispatchNativeContactParentWrite(
    allowed = {
        editCurrent(
            instance,
            parentRevision,
            showingEdit,
            parentMounted,
            currentChangesAllowed,
        )
    },
    request = {
        api.updateContact(
            contact.id, name, title, editKey.value,
            status, firstName, lastName, companyId,
        )
    },
)

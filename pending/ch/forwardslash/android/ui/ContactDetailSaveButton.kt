/*
 * Renders the save button for the contact edit form and sends only the edited fields to the
 * server. While composing, it compares each edit field with the stored contact and enables the
 * button only when the editCurrent check passes, no save is running, the name is not blank and
 * something has changed. On click it sets the saving flag and calls saveContactRequest on the IO
 * dispatcher. After the request it checks editCurrent again before using the result. On success it
 * closes the edit form and reloads the profile; otherwise it shows an error. Every path clears the
 * saving flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal data class ContactDetailSaveButton(
	private val contact: CrmContact,
	private val parentRevisionState: MutableState<Long>,
	private val instance: Long,
	private val showingEditState: MutableState<Boolean>,
	private val parentMountedState: MutableState<Boolean>,
	private val currentChangesAllowedState: State<() -> Boolean>,
	private val savingEditState: MutableState<Boolean>,
	private val editErrorState: MutableState<String?>,
	private val editNameState: MutableState<String>,
	private val editTitleState: MutableState<String>,
	private val editStatusState: MutableState<String>,
	private val editFirstNameState: MutableState<String>,
	private val editLastNameState: MutableState<String>,
	private val editCompanyIdState: MutableState<String>,
	private val scope: CoroutineScope,
	private val api: ForwardslashApi,
	private val editKeyState: MutableState<String>,
	private val onSessionExpired: () -> Unit,
	private val loadingState: MutableState<Boolean>,
	private val errorState: MutableState<String?>,
	private val profileState: MutableState<ContactProfile?>
) :
	@Composable () -> Unit {
	@Composable
	override fun invoke() {
		// Only the name is trimmed before comparing. A null title, first name, last name or
		// company id counts as an empty string, and a null status counts as "Potential". For
		// example, a null title and an empty title field count as unchanged.
		val unchanged = editName(editNameState).trim() == contact.displayName &&
				editTitle(editTitleState) == contact.title.orEmpty() &&
				editFirstName(editFirstNameState) == contact.firstName.orEmpty() &&
				editLastName(editLastNameState) == contact.lastName.orEmpty() &&
				editCompanyId(editCompanyIdState) == contact.companyId.orEmpty() &&
				editStatus(editStatusState) == (contact.status ?: "Potential")
		val enabled = editCurrent(
			instance,
			parentRevisionState,
			showingEditState,
			parentMountedState,
			currentChangesAllowedState
		) &&
			!savingEdit(savingEditState) &&
			editName(editNameState).isNotBlank() &&
			!unchanged
		TextButton(
			onClick = {
				if (editCurrent(
						instance,
						parentRevisionState,
						showingEditState,
						parentMountedState,
						currentChangesAllowedState
					)
				) {
					// The flag is set before the coroutine starts, so the button is disabled and
					// shows "Saving…" while the request runs.
					setSavingEdit(savingEditState, true)
					setEditError(editErrorState, null)
					// A field that still equals its stored value becomes null. For example, a name
					// field of " Ann " is trimmed to "Ann", and if displayName is "Ann" the name
					// is passed as null.
					val name = editName(editNameState).trim().takeIf { it != contact.displayName }
					val title = editTitle(editTitleState).takeIf { it != contact.title.orEmpty() }
					val status = editStatus(editStatusState).takeIf { it != contact.status ?: "Potential" }
					val firstName = editFirstName(editFirstNameState).takeIf { it != contact.firstName.orEmpty() }
					val lastName = editLastName(editLastNameState).takeIf { it != contact.lastName.orEmpty() }
					val companyId = editCompanyId(editCompanyIdState).takeIf { it != contact.companyId.orEmpty() }
					scope.launch {
						val response = withContext(Dispatchers.IO) {
							saveContactRequest(
								instance = instance,
								parentRevisionState = parentRevisionState,
								showingEditState = showingEditState,
								parentMountedState = parentMountedState,
								currentChangesAllowedState = currentChangesAllowedState,
								api = api,
								contact = contact,
								name = name,
								title = title,
								status = status,
								firstName = firstName,
								lastName = lastName,
								companyId = companyId,
								editKeyState = editKeyState
							)
						}
						// A null response only clears the saving flag. No error message is shown.
						if (response == null) {
							setSavingEdit(savingEditState, false)
							return@launch
						}
						// The editCurrent check runs after the request returns, so a result is not
						// applied to a form that was closed or replaced while the request was
						// running.
						if (!editCurrent(
								instance,
								parentRevisionState,
								showingEditState,
								parentMountedState,
								currentChangesAllowedState
							)
						) {
							setSavingEdit(savingEditState, false)
							return@launch
						}
						// A 401 calls onSessionExpired and then still goes on to the success or
						// error branch below.
						if (response.status == 401) onSessionExpired()
						if (response.isSuccess) {
							setShowingEdit(showingEditState, false)
							loadProfile(
								scope,
								onSessionExpired,
								loadingState,
								errorState,
								api,
								contact,
								profileState
							)
						} else {
							// The fixed text is used when the response carries no message.
							setEditError(editErrorState, response.message ?: "The contact could not be updated.")
						}
						setSavingEdit(savingEditState, false)
					}
				}
			},
			enabled = enabled
		) {
			Text(if (savingEdit(savingEditState)) "Saving…" else "Save changes")
		}
	}
}

/*
 * Requests duplicates for the contact's id, passing the paging cursor straight through to the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun fetchContactDuplicates(
	api: ForwardslashApi,
	contact: CrmContact,
	cursor: String
): ApiResponse =
		api.contactDuplicates(contact.id, cursor)

/*
 * Saves edited note text and an optional pinned flag for an activity. The note ID is the activity
 * ID with a leading "note:" removed, and it is left unchanged when that prefix is absent. Each
 * call sends a new random client mutation ID.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID

internal suspend fun updateActivityNote(
        api: ForwardslashApi,
        currentActivity: CompanyActivity,
        body: String,
        pinned: Boolean?,
): ApiResponse = api.updateCompanyNote(
        id = currentActivity.id.removePrefix("note:"),
        body = body,
        pinned = pinned,
        idempotencyKey = UUID.randomUUID().toString(),
)

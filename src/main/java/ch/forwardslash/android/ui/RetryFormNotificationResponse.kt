/*
 * Asks the API to retry a submission's form notification and sends a newly generated random UUID
 * string with each call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID

internal suspend fun retryFormNotificationResponse(
  api: ForwardslashApi,
  formId: String,
  submissionId: String,
): ApiResponse =
  api.retryFormNotification(
    formId,
    submissionId,
    UUID.randomUUID().toString(),
  )

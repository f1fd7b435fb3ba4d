/*
 * Sends one call-log creation request built from the dialog's form state, reading each state's
 * value at call time. A blank direction becomes null, while the other strings pass through
 * unchanged even when blank; the caller supplies duration and start already parsed.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun createCallLogResponse(api: ForwardslashApi, seconds: Int?, parsedStart: String, direction: MutableState<String>, toNumber: MutableState<String>, fromNumber: MutableState<String>, contactId: MutableState<String>, companyId: MutableState<String>, disposition: MutableState<String>, idempotencyKey: MutableState<String>) =
    api.createCallLog(direction = direction.value.ifBlank { null }, toNumber = toNumber.value, fromNumber = fromNumber.value, contactId = contactId.value, companyId = companyId.value, disposition = disposition.value, durationSec = seconds, startedAt = parsedStart, idempotencyKey = idempotencyKey.value)

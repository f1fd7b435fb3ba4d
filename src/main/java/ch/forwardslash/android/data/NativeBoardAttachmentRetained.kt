/*
 * The function short-circuits: a stale selection returns false without calling the API, and
 * otherwise the API's result, given the same validity check, decides.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardUploadCommand

internal suspend fun retainNativeBoardUpload(
    valid: () -> Boolean,
    api: ForwardslashApi,
    command: NativeBoardUploadCommand,
    captured: ByteArray,
): Boolean = valid() && api.captureNativeBoardUpload(command, captured, valid)

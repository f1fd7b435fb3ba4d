/*
 * Reads a picked content URI into a PageAssetFile on the IO dispatcher. It stores either the file
 * or a generic error message. The busy flag and the setBusy callback are always reset afterwards.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.PageAssetFile
import ch.forwardslash.android.data.readPageAssetFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickFile(
    setBusy: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
    file: MutableState<PageAssetFile?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // Failures from the null type, the null stream or readPageAssetFile become a failed
            // result here rather than propagating.
            runCatching {
                val contentType = context.contentResolver.getType(uri)
                    ?: throw IllegalArgumentException("The file type could not be read. Choose a supported image.")
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException("The selected file could not be opened.")
                input.use { readPageAssetFile(it, contentType) }
            }
        }
        // On failure the file becomes null, discarding any earlier pick. The specific exception
        // message is replaced by the generic text.
        file.value = result.getOrNull()
        if (result.isFailure)
            error.value = "Choose a nonempty PNG, JPEG, WebP, SVG or GIF no larger than 512 KB, and allow access to the selected file."
    } finally {
        busy.value = false
        setBusy(false)
    }
}

/*
 * Saves downloads for a hosted page in two ways: ordinary URLs go to DownloadManager, while
 * messages from the page are built by the assembler into part files in the cache directory. Each
 * finished item is queued and saved one at a time through the system create-document dialog.
 * launchNext opens a dialog only when nothing else is saving and the activity is resumed, and
 * finish copies the part file off the main thread, deletes it and advances the queue. resume must
 * be called on activity resume so queued items get their dialog, and dispose stops all work and
 * empties the directory.
 */
package ch.forwardslash.android.ui

import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import ch.forwardslash.android.auth.HostedDownloadAssembler
import ch.forwardslash.android.auth.HostedDownloadMessage
import ch.forwardslash.android.auth.normalizeDownloadMime
import ch.forwardslash.android.auth.sanitizeDownloadName
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class HostedDownloadSaver(
    private val activity: ComponentActivity,
    private val notice: (String) -> Unit,
) {
    private val directory = File(activity.cacheDir, "hosted-downloads")
    /**
     * Main.immediate keeps resumptions on the main thread, where saving and waiting are touched;
     * SupervisorJob stops one failed copy from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val waiting = ArrayDeque<HostedDownloadAssembler.Completed>()
    /**
     * Ids already refused, so repeated rejections of one id show a single notice; capped at 32
     * entries, oldest evicted first.
     */
    private val refused = LinkedHashSet<String>()
    private val extensionFor: (String) -> String? = { mime ->
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    }
    private val assembler = HostedDownloadAssembler(
        extensionFor = extensionFor,
        sinkFor = { id -> FileSink(partFile(id)) },
    )
    private var launcher: ActivityResultLauncher<String>? = null
    /**
     * The item whose dialog is open or whose copy is running; while non-null, launchNext does
     * nothing, so only one save runs at a time.
     */
    private var saving: HostedDownloadAssembler.Completed? = null
    private var closed = false

    init {
        runCatching {
            directory.mkdirs()
            // Removes part files left by an earlier instance; failures are ignored.
            directory.listFiles()?.forEach { it.delete() }
        }
    }

    fun accept(message: HostedDownloadMessage) {
        if (closed) return
        when (val event = assembler.accept(message)) {
            is HostedDownloadAssembler.Event.Started -> toast("Preparing ${event.name}…")
            is HostedDownloadAssembler.Event.Done -> {
                waiting.addLast(event.completed)
                launchNext()
            }
            is HostedDownloadAssembler.Event.Rejected -> {
                // Rejections without an id always notify; those with an id notify only the first
                // time that id is seen.
                if (event.id == null || refused.add(event.id))
                    notice(refusalMessage(event.reason))
                // LinkedHashSet keeps insertion order, so first() is the oldest id.
                while (refused.size > 32) refused.remove(refused.first())
            }
            null -> Unit
        }
    }

    /**
     * Only the assembly in progress is cancelled; items already queued stay queued.
     */
    fun documentChanged() = assembler.cancel()

    fun resume() = launchNext()

    fun storage(url: String, contentDisposition: String?, mimeType: String?) {
        if (closed) return
        // A blank type counts as absent, so the name is sanitized against
        // application/octet-stream.
        val mime = mimeType?.takeIf(String::isNotBlank)?.let(::normalizeDownloadMime)
        val name = sanitizeDownloadName(
            URLUtil.guessFileName(url, contentDisposition, mime),
            mime ?: "application/octet-stream",
            extensionFor,
        )
        val started = runCatching {
            val manager = requireNotNull(activity.getSystemService(DownloadManager::class.java))
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (mime != null) request.setMimeType(mime)
            // From Android Q the file goes to the public Downloads folder; earlier versions write
            // to the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            else
                request.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, name,
                )
            manager.enqueue(request)
        }
        if (started.isSuccess) toast("Downloading $name…")
        else notice("This file couldn’t be downloaded. Try again, or download it from the website in a browser.")
    }

    fun dispose() {
        if (closed) return
        closed = true
        assembler.cancel()
        launcher?.unregister()
        launcher = null
        scope.cancel()
        runCatching { directory.listFiles()?.forEach { it.delete() } }
    }

    private fun launchNext() {
        // If the activity isn't resumed, the item stays queued until resume calls this again.
        if (closed || saving != null || waiting.isEmpty() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        val completed = waiting.removeFirst()
        saving = completed
        // A fresh random key per item keeps each registration distinct from the previous, already
        // unregistered one.
        val next = activity.activityResultRegistry.register(
            "hosted-download-${UUID.randomUUID()}",
            ActivityResultContracts.CreateDocument(completed.mime),
        ) { uri -> finish(completed, uri) }
        launcher = next
        runCatching { next.launch(completed.name) }
            .onFailure {
                notice("The save dialog couldn’t be opened.")
                // Handled like a cancelled dialog, so the part file is deleted and the queue moves
                // on.
                finish(completed, null)
            }
    }

    private fun finish(completed: HostedDownloadAssembler.Completed, uri: Uri?) {
        // Drops results for an item that is no longer current, such as a callback arriving after
        // finish already ran for it.
        if (saving !== completed) return
        launcher?.unregister()
        launcher = null
        val file = partFile(completed.id)
        // A null uri means the dialog was dismissed without choosing a place.
        if (uri == null || closed) {
            file.delete()
            saving = null
            launchNext()
            return
        }
        scope.launch {
            val written = withContext(Dispatchers.IO) {
                runCatching {
                    // Mode "w" writes over the chosen document; rows is null only when
                    // openOutputStream returns null, which counts as failure.
                    val rows = activity.contentResolver.openOutputStream(uri, "w")
                        ?.use { output -> file.inputStream().use { it.copyTo(output) } }
                    rows != null
                }.getOrDefault(false)
                    .also { file.delete() }
            }
            // Cleared on the main thread before advancing, so launchNext sees the slot free.
            saving = null
            if (written) toast("Saved ${completed.name}")
            else notice("${completed.name} couldn’t be saved. Try again.")
            launchNext()
        }
    }

    private fun partFile(id: String) = File(directory, "$id.part")

    private fun toast(message: String) {
        // Toasts are suppressed after dispose.
        if (!closed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Maps the assembler's reason strings to user text; any unknown reason gets the generic
     * message.
     */
    private fun refusalMessage(reason: String): String = when (reason) {
        "busy" -> "Another download is still being prepared. Try again in a moment."
        "size" -> "This download is larger than 50 MB. Download it from the website in a browser."
        "cancelled" -> "The download stopped because the page changed. Try again."
        "origin" -> "This download can’t be saved from the app."
        else -> "This download couldn’t be saved. Try again."
    }
}

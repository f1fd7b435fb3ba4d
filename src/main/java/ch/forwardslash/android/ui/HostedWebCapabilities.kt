/*
 * Brokers a hosted WebView's file-chooser and microphone requests through the activity-result
 * registry, and hands each answer to the page only while the same document is still loaded. A
 * request captures the current document from ReferenceDocumentLifetime and takes a ticket from a
 * ReferencePromptSlot. It then launches the system picker or permission prompt and parks the
 * outcome in readyFiles or readyMic. flush delivers a parked value once the activity is resumed
 * and the view is attached, or finishes the ticket with null if the document has changed. attach
 * must come before any request, navigation cancels pending prompts, dispose unregisters the
 * launchers, and every entry point must run on the main thread.
 */
package ch.forwardslash.android.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle

import ch.forwardslash.android.auth.ReferenceDocumentLifetime
import ch.forwardslash.android.auth.ReferenceFileSpec
import ch.forwardslash.android.auth.ReferencePromptSlot
import ch.forwardslash.android.auth.referenceExternalProvider
import ch.forwardslash.android.auth.referenceMicrophoneRequest
import ch.forwardslash.android.auth.referenceReadableContentUri

import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Broker for file-chooser and microphone requests of the hosted web view. */
class HostedWebCapabilities(private val activity: ComponentActivity, origin: String, private val notice: (String) -> Unit) {
    private val document = ReferenceDocumentLifetime(origin)
    private val files = ReferencePromptSlot<Array<Uri>>()
    private val microphone = ReferencePromptSlot<Boolean>()
    /**
     * Validation coroutines run on the main dispatcher, so their results land on the main thread.
     * SupervisorJob stops one failed child from cancelling the scope, and dispose cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var webView: WebView? = null
    private var lastUrl: String? = null
    private var fileSpec: ReferenceFileSpec? = null
    private var validation: Job? = null
    /**
     * Finished outcomes waiting for flush, each paired with the ticket it answers, because
     * delivery is held back until resumed() is true.
     */
    private var readyFiles: Pair<ReferencePromptSlot.Ticket, Array<Uri>>? = null
    private var readyMic: Pair<ReferencePromptSlot.Ticket, Boolean>? = null
    private var micOwner: MicOwner? = null
    /**
     * True between launching a system UI and getting its callback. While set, the cancel helpers
     * call cancel() on the slot instead of finishing the ticket, which leaves the ticket for the
     * result callback to settle.
     */
    private var fileOSInFlight = false
    private var micOSInFlight = false
    private var closed = false

    /**
     * The key includes document.owner, so each instance gets its own registry entry. Results
     * arrive through the lambda on the main thread.
     */
    private val fileLauncher = activity.activityResultRegistry.register(
        "hosted-${document.owner}-files",
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> fileResult(result) }

    private val micLauncher = activity.activityResultRegistry.register(
        "hosted-${document.owner}-microphone",
        ActivityResultContracts.RequestPermission(),
    ) { granted -> microphoneResult(granted) }

    /**
     * Only one WebView is accepted. A second attach fails the check and throws
     * IllegalStateException.
     */
    fun attach(view: WebView) {
        main()
        check(webView == null)
        webView = view
    }

    private fun main() = check(Looper.myLooper() == Looper.getMainLooper())
    private fun resumed(): Boolean = !closed && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && webView?.isAttachedToWindow == true

    /**
     * A navigation counts as a new document when the caller flags it or the URL differs from the
     * last one seen. Example: the same URL with newDocument false keeps pending prompts alive.
     */
    fun navigation(url: String?, newDocument: Boolean) {
        main()
        if (newDocument || url != lastUrl) { document.navigation(); cancelFiles(); cancelMicrophone() }
        lastUrl = url
    }

    /**
     * Returns true on every path, so WebView treats the chooser as handled here.
     */
    fun choose(view: WebView, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        main(); cancelFiles()
        // Only the attached view, while the activity is resumed, may capture the document.
        // Otherwise captured stays null and the request is refused.
        val captured = if (view === webView && resumed()) document.capture(view.url) else null
        // The MIME lookup maps extensions in acceptTypes to types. A null spec means the mode or
        // the accepted types are unsupported.
        val spec = ReferenceFileSpec.create(params.mode, params.isCaptureEnabled, params.acceptTypes.toList()) { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        if (captured == null || spec == null) {
            runCatching { callback.onReceiveValue(null) }
            notice("This file request is unavailable. Choose files from the current website page; capture, folder and save requests are not supported.")
            return true
        }
        val ticket = files.begin(captured) { value ->
            callback.onReceiveValue(value)
        }
        if (ticket == null) {
            notice("A file picker is already open. Finish or cancel it, then choose the file again.")
            return true
        }
        fileSpec = spec
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (spec.intentTypes.size == 1) spec.intentTypes.first() else "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, spec.multiple)
            .putExtra(Intent.EXTRA_MIME_TYPES, spec.intentTypes.toTypedArray())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Set before launching so fileResult sees it, and cleared again if the launch throws.
        fileOSInFlight = true
        val launched = runCatching { fileLauncher.launch(intent) }
        if (launched.isFailure) {
            fileOSInFlight = false
            fileSpec = null
            notice("A system file picker could not be opened.")
            files.finish(ticket, null)
        }
        return true
    }

    private fun fileResult(result: ActivityResult) {
        main()
        // A result that arrives with no ticket in flight is ignored.
        val ticket = files.inFlight ?: return
        fileOSInFlight = false
        val spec = fileSpec
        // A cancelled result, a stale document, a disposed broker or a missing spec all finish the
        // ticket with null.
        if (closed || !files.deliverable(ticket) || !current(ticket) || spec == null || result.resultCode != Activity.RESULT_OK) {
            fileSpec = null; files.finish(ticket, null); return
        }
        val data = result.data
        val clip = data?.clipData
        // The clip count is checked against 128 before any URIs are copied.
        if ((clip?.itemCount ?: 0) > 128) {
            fileSpec = null; notice("Choose at most 128 files."); files.finish(ticket, null); return
        }
        // Gathers the single-result URI plus every clip item. Null items are kept so the whole
        // selection can be rejected, and distinct removes a URI that appears both as data and in
        // the clip.
        val raw = buildList<Uri?> {
            data?.data?.let(::add)
            if (clip != null) repeat(clip.itemCount) { add(clip.getItemAt(it).uri) }
        }
        val uris = raw.filterNotNull().distinct()
        // Example: a single-file field that receives two distinct URIs is rejected, because
        // uris.size is 2.
        if (raw.any { it == null } || uris.isEmpty() || uris.size > 128 || (!spec.multiple && uris.size != 1)) {
            fileSpec = null; notice("The picker returned an unsupported file selection."); files.finish(ticket, null); return
        }
        // Check every picked document off the main thread before handing it to the page.
        validation = scope.launch {
            // Every file must pass. Any exception from readable, including FileNotFoundException,
            // counts as a rejection.
            val accepted = withContext(Dispatchers.IO) { runCatching { uris.all { readable(it, spec) } }.getOrDefault(false) }
            // If the ticket was cancelled or replaced during the I/O, this result is dropped.
            if (files.inFlight != ticket) return@launch
            if (!accepted || !current(ticket)) {
                fileSpec = null; validation = null
                if (!closed && !accepted) notice("The selected files could not be read or do not match this field's accepted types.")
                files.finish(ticket, null)
            } else {
                // flush delivers the files now if resumed, or later from resume().
                readyFiles = ticket to uris.toTypedArray(); flush()
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun readable(uri: Uri, spec: ReferenceFileSpec): Boolean {
        if (!referenceReadableContentUri(uri.toString(), activity.packageName)) return false
        val provider = activity.packageManager.resolveContentProvider(requireNotNull(uri.authority), 0) ?: return false
        if (!referenceExternalProvider(provider.packageName, provider.applicationInfo?.uid, activity.packageName, Process.myUid())) return false
        if (activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) return false
        val resolver = activity.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getString(0)
        } ?: return false
        if (!spec.accepts(name, resolver.getType(uri))) return false
        return resolver.openFileDescriptor(uri, "r")?.use { true } ?: false
    }

    fun requestMicrophone(view: WebView, request: PermissionRequest) {
        main()
        cancelMicrophone()
        val captured = if (view === webView && resumed()) document.capture(view.url) else null
        // The request is refused unless referenceMicrophoneRequest accepts the page URL, the
        // request origin and the resources against the document origin.
        if (captured == null || !referenceMicrophoneRequest(document.origin, view.url, request.origin.toString(), request.resources.toList())) {
            runCatching { request.deny() }
            notice("Only a microphone request from the current website is supported. Camera and other media permissions are unavailable.")
            return
        }
        // MicOwner records cancellation so the delivery lambda can skip both grant and deny once
        // WebView has withdrawn the request.
        val owner = MicOwner(request)
        val ticket = microphone.begin(captured) { grant ->
            if (!owner.cancelled) {
                if (grant == true) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else request.deny()
            }
        }
        if (ticket == null) {
            notice("A permission prompt is already open. Finish it, then request the microphone again.")
            return
        }
        micOwner = owner
        // If the permission is already held, no prompt is shown and the grant goes through flush.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            readyMic = ticket to true; flush(); return
        }
        micOSInFlight = true
        if (runCatching { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }.isFailure) {
            micOSInFlight = false; micOwner = null; notice("The microphone permission prompt could not be opened.")
            microphone.finish(ticket, null)
        }
    }

    fun microphoneCancelled(request: PermissionRequest) {
        // The request is matched by identity, so a cancellation for an older request does not
        // touch the current one.
        main(); if (micOwner?.request === request) { micOwner?.cancelled = true; cancelMicrophone() }
    }

    private fun microphoneResult(granted: Boolean) {
        main()
        val ticket = microphone.inFlight ?: return
        micOSInFlight = false
        // The grant is trusted only if the permission is really held after the prompt.
        readyMic = ticket to (granted && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        flush()
    }

    /**
     * resume releases deferred outcomes. stop cancels only the microphone prompt, so a pending
     * file result can still be delivered on resume.
     */
    fun resume() { main(); flush() }
    fun stop() { main(); cancelMicrophone() }

    /**
     * Stale or denied outcomes are finished with null at once. Valid ones wait until resumed(), so
     * a result that arrives while paused is kept until resume.
     */
    private fun flush() {
        readyFiles?.let { (ticket, value) ->
            if (!current(ticket) || !files.deliverable(ticket)) {
                readyFiles = null; fileSpec = null; validation = null; files.finish(ticket, null)
            } else if (resumed()) {
                readyFiles = null; fileSpec = null; validation = null; files.finish(ticket, value)
            }
        }
        readyMic?.let { (ticket, granted) ->
            if (!granted || !current(ticket) || !microphone.deliverable(ticket) || micOwner?.cancelled == true) {
                readyMic = null; micOwner = null; microphone.finish(ticket, null)
            } else if (resumed()) {
                readyMic = null; micOwner = null; microphone.finish(ticket, true)
            }
        }
    }

    /**
     * A ticket is current only while the attached view's URL still belongs to the document the
     * ticket captured.
     */
    private fun current(ticket: ReferencePromptSlot.Ticket): Boolean = !closed && webView?.let { document.current(ticket.document, it.url) } == true
    /**
     * Clears queued work. With no picker on screen the ticket is finished with null; otherwise
     * only the slot is cancelled.
     */
    private fun cancelFiles() { validation?.cancel(); validation = null; readyFiles = null; if (!fileOSInFlight) { fileSpec = null; files.inFlight?.let { files.finish(it, null) } } else files.cancel() }
    private fun cancelMicrophone() { readyMic = null; if (!micOSInFlight) { micOwner = null; microphone.inFlight?.let { microphone.finish(it, null) } } else microphone.cancel() }

    /**
     * Idempotent. Setting closed first makes later callbacks and resumed() fail, then the
     * launchers are unregistered and both slots are disposed.
     */
    fun dispose() {
        main()
        if (closed) return
        closed = true
        document.dispose(); scope.cancel(); readyFiles = null; readyMic = null; fileSpec = null; micOwner = null
        fileLauncher.unregister(); micLauncher.unregister(); webView = null
        files.dispose(); microphone.dispose()
    }

    /**
     * Pairs a permission request with its cancellation flag.
     */
    private class MicOwner(val request: PermissionRequest, var cancelled: Boolean = false)
}

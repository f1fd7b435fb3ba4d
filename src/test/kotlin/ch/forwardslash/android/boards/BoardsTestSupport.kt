package ch.forwardslash.android.boards

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.runInternalSkikoComposeUiTest
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureNativeBoardCreate
import ch.forwardslash.android.data.captureNativeBoardTaskCreate
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.parseNativeTaskBoard
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

internal const val WS = "ws-plain"
internal const val ACTOR = "usr-plain"

/** A signed-in API for the plain seed account (workspace ws-plain) against a freshly reset stand-in. */
internal fun signedInApi(): ForwardslashApi {
    AndroidKeyStoreStandIn.install()
    StandInServer.ensureStarted().reset()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
    check(api.login("plain@app.example", "plain-password-1").isSuccess) { "The seed sign-in failed" }
    return api
}

/** Creates a board through the app's own create command and answers its id. */
internal fun ForwardslashApi.board(title: String, privacy: String = "private"): String {
    executeNativeBoardCreate(captureNativeBoardCreate(WS, ACTOR, title, privacy, "rw")).also { check(it.isSuccess) { "$it" } }
    val boards = getNativeBoards(false).body!!.getJSONObject("data").getJSONArray("boards")
    return (0 until boards.length()).map { boards.getJSONObject(it) }.first { it.getString("title") == title }.getString("id")
}

/** Adds a task to the board through the app's own task-create command. */
internal fun ForwardslashApi.task(boardId: String, text: String) {
    val source = parseNativeBoardTaskSnapshot(getNativeTaskBoard(boardId), WS, ACTOR, boardId, 1)!!
    check(executeNativeBoardTaskLifecycle(captureNativeBoardTaskCreate(NativeBoardTaskCreateDraft(source, text = text))).status == 201)
}

/**
 * runComposeUiTest with a standard test dispatcher for the composition's coroutines: a screen's
 * coroutine then resumes after its IO call on the UI thread, as on the device, instead of on the IO
 * thread (the default unconfined dispatcher), whose state writes a lazy list may not pick up.
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
internal fun boardsTest(block: ComposeUiTest.() -> Unit) =
    runInternalSkikoComposeUiTest(coroutineDispatcher = StandardTestDispatcher(), block = block)

/** Composes content in an activity, as the app's start does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
    return activity
}

/** The board's tasks as the app reads them. */
internal fun ForwardslashApi.tasks(boardId: String) = parseNativeTaskBoard(getNativeTaskBoard(boardId), boardId)!!.items

/**
 * Polls for up to thirty seconds (the machine is shared): runs the main looper, lets the composition settle and looks for the
 * text. (waitUntil renders frame after frame, which a running progress indicator makes very slow.)
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, enabled: Boolean = false) {
    val deadline = System.currentTimeMillis() + 30_000
    val matcher = hasText(text, substring).let { if (enabled) it and isEnabled() else it }
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The screens' coroutines resume on the IO threads here, and write their state from there.
        Snapshot.sendApplyNotifications()
        waitForIdle()
        if (onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(50)
    }
    throw AssertionError("No ${if (enabled) "enabled " else ""}text \"$text\" within 30 s:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
}

/** Waits until the button is enabled, then clicks it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String) {
    waitForText(text, enabled = true)
    // Reads finishing on IO threads can still move the layout; click once the screen holds still.
    var before = ""
    val deadline = System.currentTimeMillis() + 3_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
        waitForIdle()
        val now = onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes().joinToString { "${it.boundsInRoot} ${it.config}" }
        if (now == before) break
        before = now
        Thread.sleep(100)
    }
    val node = onAllNodes(hasText(text) and isEnabled())[0]
    // A button at the foot of a list may sit partly outside the window, where a click would miss it.
    runCatching { node.performScrollTo() }
    node.performClick()
}

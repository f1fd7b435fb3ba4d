package ch.forwardslash.android.boards

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureNativeBoardCreate
import ch.forwardslash.android.data.captureNativeBoardTaskCreate
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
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

/** Composes content in an activity, as the app's start does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(content: @Composable () -> Unit) {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
    setContent { activity.composeContent!!() }
}

/**
 * Polls for up to ten seconds: runs the main looper, lets the composition settle and looks for the
 * text. (waitUntil renders frame after frame, which a running progress indicator makes very slow.)
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The screens' coroutines resume on the IO threads here, and write their state from there.
        Snapshot.sendApplyNotifications()
        waitForIdle()
        if (onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(50)
    }
    throw AssertionError("No text \"$text\" within 10 s:\n" + onRoot().printToString())
}

package ch.forwardslash.android.boards

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureNativeBoardCreate
import ch.forwardslash.android.data.captureNativeBoardTaskCreate
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.parseNativeTaskBoard
import ch.forwardslash.android.waitForText
import org.robolectric.Shadows.shadowOf

internal const val WS = "ws-plain"
internal const val ACTOR = "usr-plain"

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

/** A 1024 by 768 scene whose screens' coroutines resume on the UI thread. */
@OptIn(ExperimentalTestApi::class)
internal fun boardsTest(block: ComposeUiTest.() -> Unit) = runUiThreadComposeUiTest(1024, 768, block)

/** The board's tasks as the app reads them. */
internal fun ForwardslashApi.tasks(boardId: String) = parseNativeTaskBoard(getNativeTaskBoard(boardId), boardId)!!.items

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

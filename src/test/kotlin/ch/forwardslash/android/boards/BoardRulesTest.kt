/*
 * Works against the API alone, without UI. It checks that sending one captured task-create command
 * twice creates a single task, and that after a delete the board's snapshot still parses but has
 * no board. Each snapshot is built for WS, ACTOR, the board id and 1.
 */
package ch.forwardslash.android.boards

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.captureNativeBoardLifecycle
import ch.forwardslash.android.data.captureNativeBoardTaskCreate
import ch.forwardslash.android.data.parseNativeBoardLifecycleReceipt
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardRulesTest {
    @Test fun aResentTaskRequestIsAppliedOnceAndADeletedBoardReadsAsAbsent() {
        val api = signedInApi()
        val id = api.board("Launch plan")
        val source = parseNativeBoardTaskSnapshot(api.getNativeTaskBoard(id), WS, ACTOR, id, 1)!!
        // Captured once and sent twice, so both sends share the same command and key.
        val create = captureNativeBoardTaskCreate(NativeBoardTaskCreateDraft(source, text = "Book the venue"))
        assertEquals(201, api.executeNativeBoardTaskLifecycle(create).status)
        // The same command (same key) again: the server replays its first answer.
        assertEquals(201, api.executeNativeBoardTaskLifecycle(create).status)
        // A single task proves the second 201 was a replay and not a second create.
        assertEquals(listOf("Book the venue"), api.tasks(id).map { it.text })

        // A fresh snapshot is taken after the task was created, so the delete is built from the
        // current state.
        val delete = captureNativeBoardLifecycle(parseNativeBoardTaskSnapshot(api.getNativeTaskBoard(id), WS, ACTOR, id, 1)!!, "delete")
        assertNotNull(parseNativeBoardLifecycleReceipt(api.executeNativeBoardLifecycle(delete), delete))
        // Parsing still returns a snapshot after deletion, and only its board is null.
        val gone = parseNativeBoardTaskSnapshot(api.getNativeTaskBoard(id), WS, ACTOR, id, 1)!!
        assertNull(gone.board)
    }
}

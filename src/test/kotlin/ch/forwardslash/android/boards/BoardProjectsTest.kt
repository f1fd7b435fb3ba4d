package ch.forwardslash.android.boards

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.ModuleRecordDetailScreen
import ch.forwardslash.android.ModuleScreen
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BoardProjectsTest {
    @Composable
    private fun Projects(api: ForwardslashApi) {
        val selected = remember { mutableStateOf<CrmModuleItem?>(null) }
        val record = selected.value
        if (record == null) ModuleScreen("Projects", api, onSessionExpired = {}, onOpenRecord = { selected.value = it })
        else ModuleRecordDetailScreen(api, "ws-plain", "Projects", record, onSessionExpired = {}, onBack = { selected.value = null })
    }

    @Test fun createsAndArchivesProjects() = boardsTest {
        val api = signedInApi()
        show { Projects(api) }
        waitForText("No projects yet")
        for (name in listOf("Website relaunch", "Office move")) {
            click("New project")
            onNode(hasSetTextAction()).performTextInput(name)
            click("Create")
            waitForText(name)
        }
        click("Office move")
        click("Archive…")
        waitForText("Archive this project?")
        onAllNodes(hasText("Archive project")).onLast().performClick()
        waitForText("Website relaunch")
        val archived = api.getModuleRecord("Projects", api.listModule("Projects").body!!.getJSONObject("data")
            .getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it) } }
            .first { it.getString("name") == "Office move" }.getString("id"))
        val project = archived.body!!.getJSONObject("data").getJSONObject("project")
        assertEquals(true, project.getBoolean("archived"))
        // An archive against an older version is refused.
        assertEquals(409, api.archiveProject(project.getString("id"), 1, UUID.randomUUID().toString()).status)
    }
}

package ch.forwardslash.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePagePresentation

internal class PageDomainPanelContent(
    private val api: ForwardslashApi,
    private val snapshot: NativePageDetail,
    private val enabled: Boolean,
    private val onSessionExpired: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val presentation: NativePagePresentation,
    private val reloadState: MutableState<Int>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(composer, "C282@21706L13,282@21721L12,281@21583L165:PagesScreen.kt#a71vsw")
        // i = 2 masks to 2 and may skip when the composer allows it, keeping the earlier panel; i
        // = 3 recomposes.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1904826908,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:281)",
            )
        }
        // These fields are read on every pass, so the panel always gets the values of the snapshot
        // this instance holds.
        val id = snapshot.page.id
        val status = snapshot.page.status
        val role = snapshot.role
        // Remembered setter for the busy flag, renewed when the state holder changes.
        composer.startReplaceGroup(203738188)
        sourceInformation(composer, "CC(remember):PagesScreen.kt#9igjgp")
        val busyChanged = composer.changed(busyState)
        val busyRemembered = composer.rememberedValue()
        // The setter is rebuilt only when busyState is a different holder or nothing is stored
        // yet, so the panel receives one stable setter.
        val busyInvalid = busyChanged or (busyRemembered == Composer.Companion.Empty)
        val busyValue = if (!busyInvalid)
            busyRemembered
        else
            ({ value: Boolean ->
                busyState.value = value
            })
                .also { composer.updateRememberedValue(it) }
        @Suppress("UNCHECKED_CAST")
        val showBusy = busyValue as (Boolean) -> Unit
        composer.endReplaceGroup()
        // Remembered once: bumps the reload counter to refresh the page.
        composer.startReplaceGroup(203738667)
        sourceInformation(composer, "CC(remember):PagesScreen.kt#9igjgp")
        val reloadRemembered = composer.rememberedValue()
        // Unlike the busy setter, no input is compared here: the lambda stored on the first pass
        // is reused by every later pass of this group.
        val reloadInvalid = reloadRemembered == Composer.Companion.Empty
        val reloadValue = if (!reloadInvalid)
            reloadRemembered
        else
            ({
                // Each call reads the current count and writes it plus one: 0 becomes 1, then 2.
                // At Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which is still a new value.
                reloadState.value = reloadState.value + 1
            }).also {
                composer.updateRememberedValue(it)
            }
        @Suppress("UNCHECKED_CAST")
        val refreshWorkspace = reloadValue as () -> Unit
        composer.endReplaceGroup()
        PageDomainPanel(
            api = api,
            pageId = id,
            pageStatus = status,
            role = role,
            enabled = enabled,
            onSessionExpired = onSessionExpired,
            showBusy = showBusy,
            refreshWorkspace = refreshWorkspace,
            presentation = presentation,
            composer = composer,
            changed = 0xc00000,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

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
import ch.forwardslash.android.data.pageSettingsSet

internal class PageAssetPanelContent(
    private val api: ForwardslashApi,
    private val snapshot: NativePageDetail,
    private val enabled: Boolean,
    private val onSessionExpired: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val settingsBaselineState: MutableState<String>,
    private val settingsDraftState: MutableState<String>,
    private val settingsUpdatedAtState: MutableState<String>,
    private val settingsOpenState: MutableState<Boolean>,
    private val presentation: NativePagePresentation,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(composer, "C273@21018L13,273@21033L274,273@20953L369:PagesScreen.kt#a71vsw")
        // Skips when i and 3 equals 2 and the composer allows it: i = 2 may reuse the earlier
        // panel, while i = 3 always recomposes it.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -448031333,
                i,
                -1,
                "ch.forwardslash.android.ui.PagesScreen.<anonymous>.<anonymous>.<anonymous> (PagesScreen.kt:273)",
            )
        }
        val id = snapshot.page.id
        // Remembered setter for the busy flag, renewed when the state holder changes.
        composer.startReplaceGroup(203716172)
        sourceInformation(composer, "CC(remember):PagesScreen.kt#9igjgp")
        val busyChanged = composer.changed(busyState)
        val busyRemembered = composer.rememberedValue()
        // A new lambda is stored when busyState is a different holder than on the last pass, or
        // when nothing is stored yet. Otherwise the stored one is reused, so PageAssetPanel
        // receives the same instance across passes.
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
        // Remembered callback that opens the settings editor with one field replaced.
        composer.startReplaceGroup(203716913)
        sourceInformation(composer, "CC(remember):PagesScreen.kt#9igjgp")
        // Every value the lambda captures is compared. A change to enabled, to the snapshot
        // instance or to any of the four holders rebuilds it, so the stored callback never acts on
        // an old snapshot or on old state holders.
        val settingsChanged = composer.changed(enabled) or
                composer.changedInstance(snapshot) or
                composer.changed(settingsBaselineState) or
                composer.changed(settingsDraftState) or
                composer.changed(settingsUpdatedAtState) or
                composer.changed(settingsOpenState)
        val settingsRemembered = composer.rememberedValue()
        val settingsInvalid = settingsChanged or (settingsRemembered == Composer.Companion.Empty)
        val settingsValue = if (!settingsInvalid)
            settingsRemembered
        else
            ({ field: String, url: String ->
                if (enabled) {
                    // When editing is disabled, or when the snapshot's settings are null, the call
                    // writes no state at all.
                    val s = snapshot.settings
                    if (s != null) {
                        // The baseline keeps the settings as loaded, and the draft is built from
                        // that same value, so both come from one snapshot.
                        settingsBaselineState.value = s
                        settingsDraftState.value =
                            pageSettingsSet(s, field, url)
                        settingsUpdatedAtState.value = snapshot.page.updatedAt
                        // This is written after the baseline, draft and timestamp, so those
                        // already hold their new values when the open flag turns true.
                        settingsOpenState.value = true
                    }
                }
            }).also {
                composer.updateRememberedValue(it)
            }
        @Suppress("UNCHECKED_CAST")
        val setSettings = settingsValue as (String, String) -> Unit
        composer.endReplaceGroup()
        PageAssetPanel(
            api = api,
            pageId = id,
            enabled = enabled,
            onSessionExpired = onSessionExpired,
            showBusy = showBusy,
            setSettings = setSettings,
            presentation = presentation,
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

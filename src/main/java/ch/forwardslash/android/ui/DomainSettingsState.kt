/*
 * Holds the snapshot state of a domain settings screen in one object. Reading a delegated property
 * during composition subscribes the reader, and assigning it schedules recomposition of those
 * readers. Loaded data, busy and loading flags, and error and notice strings sit side by side as
 * separate properties.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.WorkspaceDomain
import ch.forwardslash.android.data.WorkspaceDomainCommand
import ch.forwardslash.android.data.WorkspaceDomainHealth
import ch.forwardslash.android.data.WorkspaceDomainPage
import ch.forwardslash.android.data.WorkspaceDomainRate
import ch.forwardslash.android.data.WorkspaceWarmupCommand
import ch.forwardslash.android.data.WorkspaceWarmupRead

internal class DomainSettingsState {
    /**
     * Starts null, which stays distinct from a loaded empty list.
     */
    var rows by mutableStateOf<List<WorkspaceDomain>?>(null)
    var role by mutableStateOf<String?>(null)
    var tracking by mutableStateOf(false)
    var rate by mutableStateOf<WorkspaceDomainRate?>(null)
    var rateError by mutableStateOf<String?>(null)
    var fresh by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var pending by mutableStateOf<WorkspaceDomainCommand?>(null)
    var reviewed by mutableStateOf<WorkspaceDomainCommand?>(null)
    var input by mutableStateOf("")
    /**
     * Read-only maps and sets can't be changed in place, so updates must assign a whole new value,
     * and only that assignment notifies Compose.
     */
    var attached by mutableStateOf<Map<String, List<WorkspaceDomainPage>>>(emptyMap())
    var attachedFresh by mutableStateOf<Set<String>>(emptySet())
    var pagesLoading by mutableStateOf<String?>(null)
    var health by mutableStateOf<WorkspaceDomainHealth?>(null)
    var healthFresh by mutableStateOf(false)
    var healthError by mutableStateOf<String?>(null)
    var warmups by mutableStateOf<Map<String, WorkspaceWarmupRead>>(emptyMap())
    var warmupFresh by mutableStateOf<Set<String>>(emptySet())
    var warmupLoading by mutableStateOf<String?>(null)
    var warmupPending by mutableStateOf<WorkspaceWarmupCommand?>(null)
    var warmupReviewed by mutableStateOf<WorkspaceWarmupCommand?>(null)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    // Plain fields, not snapshot state: changing them does not trigger recomposition.
    var visible = false
    /**
     * Counts upward from zero as a Long.
     */
    var visibilityGeneration = 0L
}

/*
 * Bridges the loader into Compose state: a successful load replaces the option list, while a
 * failure only sets the error message.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyStatusOption
import ch.forwardslash.android.data.CompanyStatusResult
import ch.forwardslash.android.data.ForwardslashApi

/**
 * Loads the catalogue into [statuses] and routes a *failure* to [loadError].
 */
suspend fun loadStatusesInto(
    api: ForwardslashApi,
    statuses: MutableState<List<CompanyStatusOption>>,
    loadError: MutableState<String?>,
) {
    // Each branch writes only its own state, so the other state keeps whatever value it held
    // before.
    when (val result = loadCompanyStatuses(api)) {
        is CompanyStatusResult.Ready -> statuses.value = result.statuses
        is CompanyStatusResult.Failed -> loadError.value = result.message
    }
}

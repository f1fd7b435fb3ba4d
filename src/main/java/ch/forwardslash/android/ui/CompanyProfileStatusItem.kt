/*
 * Shows the status editor for one company. It passes the editor the status id from the loaded
 * profile and a callback that increments profileReloadState.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyProfile
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

internal class CompanyProfileStatusItem(
    private val api: ForwardslashApi,
    private val company: CrmCompany,
    private val onSessionExpired: () -> Unit,
    private val profileReloadState: MutableState<Int>,
    private val profileState: MutableState<CompanyProfile?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val companyApi = api
        val companyForEditor = company
        val session = onSessionExpired
        val reload = profileReloadState
        val profile = profileState.value
        CompanyStatusEditor(
            companyApi,
            companyForEditor.id,
            (profile?.fields?.get("statusId")
                ?: profile?.fields?.get("status_id")),
            session,
            { reload.value++ },
        )
    }
}

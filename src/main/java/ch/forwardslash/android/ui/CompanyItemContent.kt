/*
 * Draws one company row in a lazy list from the item at the given index. The subtitle joins the
 * company's non-null fields with " · ". The status label and tone come from the company itself or
 * from the label and type maps keyed by status id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.companyStatusTone
import ch.forwardslash.android.data.formatTaskDueAt

class CompanyItemContent(
    private val items: List<CrmCompany>,
    private val onOpenCompany: (CrmCompany) -> Unit,
    private val companyStatusLabels: MutableState<Map<String, String>>,
    private val companyStatusTypes: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val company = items[index]
        // Null fields are dropped. For example, a domain "a.ch" with only a last-activity value
        // gives "a.ch · Last activity …". The raw timestamp is shown when the formatter returns
        // null.
        val subtitle = listOfNotNull(
            company.domain,
            company.ownerName,
            company.description,
            company.channels,
            company.lastActivityAt?.let { "Last activity ${formatTaskDueAt(it) ?: it}" },
        ).joinToString(" · ")
        // An explicit status wins. Otherwise the status id is looked up in the label map, and the
        // result is null when neither one is present.
        val status = company.status ?: company.statusId?.let { readCompanyStatusLabels(companyStatusLabels)[it] }
        FsRecordRow(
            title = company.displayName,
            subtitle = subtitle,
            status = status,
            statusTone = companyStatusTone(readCompanyStatusTypes(companyStatusTypes)[company.statusId]),
            onClick = remember(onOpenCompany, company, status) { OpenCompanyAction(onOpenCompany, company, status) },
        )
    }
}

internal fun readCompanyStatusLabels(state: MutableState<Map<String, String>>): Map<String, String> = state.value
internal fun readCompanyStatusTypes(state: MutableState<Map<String, String>>): Map<String, String> = state.value

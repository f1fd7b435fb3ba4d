/*
 * Binds a company and a status label into a no-argument callback that gives onOpenCompany a copy
 * carrying that status.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CrmCompany

internal class OpenCompanyAction(
    private val onOpenCompany: (CrmCompany) -> Unit,
    private val company: CrmCompany,
    private val statusLabel: String?,
) : () -> Unit {
    override fun invoke() {
        onOpenCompany(company.copy(status = statusLabel))
    }
}

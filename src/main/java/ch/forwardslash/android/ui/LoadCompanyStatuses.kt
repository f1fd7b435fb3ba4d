/*
 * Runs the status catalogue request on the IO dispatcher and hands back its parsed result.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CompanyStatusResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCompanyStatuses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches and parses the company-status catalogue off the main thread. */
suspend fun loadCompanyStatuses(api: ForwardslashApi): CompanyStatusResult =
    withContext(Dispatchers.IO) {
        // Parsing happens inside the same block, so it also stays off the caller's thread.
        parseCompanyStatuses(api.companyStatuses())
    }

/*
 * Holds the values for one company update and sends them to the API when invoked. The edit key is
 * kept as a MutableState rather than a plain String.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

internal class CompanyUpdateRequest(
    val api: ForwardslashApi,
    val company: CrmCompany,
    val name: String,
    val domain: String,
    val url: String,
    val description: String,
    val editKey: MutableState<String>,
) {
    /**
     * editKey.value is read at call time, not at construction. The key is passed third, between
     * domain and url.
     */
    suspend fun invoke(scope: CoroutineScope): ApiResponse = api.updateCompany(company.id, name, domain, editKey.value, url, description)
}

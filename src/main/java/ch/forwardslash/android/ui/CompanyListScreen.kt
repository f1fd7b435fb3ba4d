/*
 * Shows a searchable, paged list of workspace companies, plus a dialog for creating one.
 * Committing a search changes activeSearch, and the keyed effect then clears the list and asks
 * loadPage for the first page. loadPage fetches on the IO dispatcher, drops stale replies through
 * requestGeneration and, on success, commits the page together with its cursor position. Company
 * statuses are fetched once per api into id-keyed label and type maps that each list item reads.
 * The create-dialog fields sit in saveable state and are handed to CreateCompanyConfirmButton and
 * CreateCompanyForm.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CompanyPageResult
import ch.forwardslash.android.data.CompanyStatusResult
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCompanyPage
import ch.forwardslash.android.data.parseCompanyStatuses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

@Composable
fun CompanyListScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    initialQuery: String? = null,
    onCompanyClick: (CrmCompany) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Both values are keyed on initialQuery, so a new initialQuery resets the typed text and the
    // committed search together, and the list effect reloads.
    var searchText by remember(initialQuery) { mutableStateOf(initialQuery.orEmpty()) }
    // Only this committed value drives loading, so typing into searchText alone never fetches
    // anything.
    var activeSearch by remember(initialQuery) { mutableStateOf(initialQuery.orEmpty()) }
    var companies by remember { mutableStateOf(emptyList<CrmCompany>()) }
    var companyLabels by remember { mutableStateOf(emptyMap<String, String>()) }
    var companyTypes by remember { mutableStateOf(emptyMap<String, String>()) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    // A null entry stands for the first page.
    var cursorHistory by remember { mutableStateOf(emptyList<String?>()) }
    var currentCursor by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each loadPage call takes the next number. For example, searching "a" and then "ab" gives
    // generations 1 and 2, and the late reply for 1 is ignored because requestGeneration is
    // already 2.
    var requestGeneration by remember { mutableStateOf(0) }

    val createDialogOpenState = rememberSaveable { mutableStateOf(false) }
    var createDialogOpen by createDialogOpenState
    val createNameState = rememberSaveable { mutableStateOf("") }
    val createDomainState = rememberSaveable { mutableStateOf("") }
    val createNoteState = rememberSaveable { mutableStateOf("") }
    // The key is generated once and restored with the other form fields, so the same value reaches
    // CreateCompanyConfirmButton after the activity is recreated.
    val createKeyState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val createSubmittedState = rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike its neighbours, so this flag is back to false after recreation.
    val creatingState = remember { mutableStateOf(false) }
    val creating by creatingState
    val createErrorState = rememberSaveable { mutableStateOf<String?>(null) }

    // The cursor and history are applied only when the reply parses as Ready, so a failed load
    // leaves the previous page position untouched for retry.
    fun loadPage(
        cursor: String?,
        previousCursors: List<String?> = emptyList(),
    ) {
        requestGeneration += 1
        val generation = requestGeneration
        scope.launch {
            loading = true
            error = null
            val response = withContext(Dispatchers.IO) {
                // activeSearch is read when this block runs, not when loadPage was called.
                api.listCompanies(cursor = cursor, search = activeSearch)
            }
            // Drop responses of requests that were superseded by a newer one.
            if (generation != requestGeneration) return@launch
            if (response.status == 401) {
                onSessionExpired()
                loading = false
                return@launch
            }
            when (val parsed = parseCompanyPage(response)) {
                is CompanyPageResult.Ready -> {
                    companies = parsed.page.companies
                    nextCursor = parsed.page.nextCursor
                    currentCursor = cursor
                    cursorHistory = previousCursors
                }
                is CompanyPageResult.Failed -> error = parsed.message
            }
            loading = false
        }
    }

    // Runs once per api instance. A non-401 failure leaves both maps as they were, and a parse
    // failure empties only the labels.
    LaunchedEffect(api) {
        val response = withContext(Dispatchers.IO) {
            api.companyStatuses()
        }
        if (response.status == 401) {
            onSessionExpired()
            return@LaunchedEffect
        }
        if (response.isSuccess) {
            val labels = when (val parsed = parseCompanyStatuses(response)) {
                is CompanyStatusResult.Ready -> {
                    // associateBy keeps the last entry when two statuses share an id.
                    companyTypes = parsed.statuses.associateBy({ it.id }, { it.type.orEmpty() })
                    parsed.statuses.associateBy({ it.id }, { it.label })
                }
                is CompanyStatusResult.Failed -> emptyMap()
            }
            companyLabels = labels
        }
    }

    // State is cleared before loading so that rows from the old search never appear under the new
    // one, and the skeleton shows meanwhile.
    LaunchedEffect(api, activeSearch) {
        loading = true
        companies = emptyList()
        cursorHistory = emptyList()
        currentCursor = null
        nextCursor = null
        error = null
        loadPage(cursor = null)
    }

    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text("Companies", style = MaterialTheme.typography.headlineMedium)
        TextButton(
            onClick = { createDialogOpen = true },
            enabled = !creating,
            content = AddCompanyLabel,
        )
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it.take(200) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Search companies") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                activeSearch = searchText.trim()
            }),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { activeSearch = searchText.trim() }, enabled = !loading) { Text("Search") }
            // Clearing reloads only if activeSearch actually changes, because the effect is keyed
            // on its value.
            TextButton(
                onClick = {
                    searchText = ""
                    activeSearch = ""
                },
                enabled = !loading && (searchText.isNotEmpty() || activeSearch.isNotEmpty()),
            ) { Text("Clear") }
            // Reloads the current page and keeps its history, so Previous still works afterwards.
            TextButton(onClick = { loadPage(currentCursor, cursorHistory) }, enabled = !loading, content = RefreshCompaniesLabel)
        }
        Spacer(Modifier.height(4.dp))

        // Order matters: an error hides the list, and the skeleton appears only when no rows are
        // shown yet, so existing rows stay visible during paging.
        when {
            error != null -> {
                FsBanner(error ?: "Companies could not be loaded.", isError = true)
                TextButton(onClick = { loadPage(currentCursor, cursorHistory) }, enabled = !loading) { Text("Retry") }
            }
            loading && companies.isEmpty() -> FsLoadingSkeleton("Loading companies")
            companies.isEmpty() ->
                FsEmptyState(
                    title = "No companies found",
                    detail =
                        "Companies in this workspace will appear here when available.".takeIf { activeSearch.isBlank() }
                            ?: "Try another name or clear the search.",
                )
            else -> {
                LazyColumn(
                    Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Keying by id keeps item state tied to the company across page changes.
                    items(companies, key = { it.id }) { company ->
                        CompanyItemContent(listOf(company), onCompanyClick, mutableStateOf(companyLabels), mutableStateOf(companyTypes))(this, 0)
                    }
                    if (loading) {
                        // Adds a trailing row only while a load is running.
                        item { Text("Loading…") }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(
                        onClick = {
                            if (cursorHistory.isNotEmpty()) {
                                // The history is used as a stack. Starting at first-page history
                                // [null], with current "c2", Previous loads null with history [],
                                // and Next toward "c3" loads it with history [null, "c2"].
                                loadPage(cursorHistory.last(), cursorHistory.dropLast(1))
                            }
                        },
                        enabled = cursorHistory.isNotEmpty() && !loading,
                    ) { Text("Previous") }
                    TextButton(
                        onClick = {
                            nextCursor?.let { loadPage(it, cursorHistory + currentCursor) }
                        },
                        enabled = nextCursor != null && !loading,
                    ) { Text("Next") }
                }
            }
        }
    }
    if (createDialogOpen) {
        AlertDialog(
            onDismissRequest = { if (!creating) createDialogOpen = false },
            confirmButton = {
                CreateCompanyConfirmButton(
                    scope,
                    api,
                    onSessionExpired,
                    createNameState,
                    createDomainState,
                    createNoteState,
                    createKeyState,
                    createSubmittedState,
                    creatingState,
                    createDialogOpenState,
                    createErrorState,
                    onCreated = { searchText = ""; if (activeSearch.isEmpty()) loadPage(null) else activeSearch = "" },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { createDialogOpen = false },
                    enabled = !creating,
                ) { Text("Cancel") }
            },
            title = { Text("Add company") },
            text = {
                CreateCompanyForm(
                    createNameState,
                    createDomainState,
                    createNoteState,
                    creatingState,
                    createErrorState,
                )
            },
        )
    }
}

/**
 * Saves the new company under the form's key; a failure keeps the form and key for a safe retry,
 * and a success clears the form, draws a new key and hands over to onCreated.
 */
@Composable
private fun CreateCompanyConfirmButton(
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    name: MutableState<String>,
    domain: MutableState<String>,
    website: MutableState<String>,
    key: MutableState<String>,
    submitted: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    onCreated: () -> Unit,
) {
    TextButton(
        onClick = {
            submitted.value = true
            creating.value = true
            error.value = null
            val values = Triple(name.value, domain.value, website.value)
            val requestKey = key.value
            scope.launch {
                val response = withContext(Dispatchers.IO) {
                    runCatching { api.createCompany(values.first, values.second, requestKey, values.third) }
                        .getOrElse { ApiResponse(400, null, "INVALID_COMPANY", it.message) }
                }
                creating.value = false
                when {
                    response.status == 401 -> onSessionExpired()
                    response.isSuccess -> {
                        dialogOpen.value = false
                        name.value = ""; domain.value = ""; website.value = ""
                        submitted.value = false
                        key.value = UUID.randomUUID().toString()
                        onCreated()
                    }
                    else -> error.value = response.message ?: "The company could not be saved. Retry to safely check the same request."
                }
            }
        },
        enabled = !creating.value && name.value.isNotBlank(),
    ) { Text(if (submitted.value) "Retry save" else "Create company") }
}

@Composable
private fun CreateCompanyForm(
    name: MutableState<String>,
    domain: MutableState<String>,
    website: MutableState<String>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name.value, { name.value = it.take(300); error.value = null }, Modifier.fillMaxWidth(), enabled = !creating.value, label = { Text("Company name") }, singleLine = true)
        OutlinedTextField(domain.value, { domain.value = it.take(300); error.value = null }, Modifier.fillMaxWidth(), enabled = !creating.value, label = { Text("Domain") }, singleLine = true)
        OutlinedTextField(website.value, { website.value = it.take(2000); error.value = null }, Modifier.fillMaxWidth(), enabled = !creating.value, label = { Text("Website") }, singleLine = true)
        error.value?.let { FsBanner(it, isError = true) }
    }
}

/*
 * Renders the create form as three single-line text fields (company name, domain, URL) bound to
 * caller-held state, with an error banner below them. Each field reads its value through the read
 * helpers and writes edits back through the write helpers. Every edit trims the text to a length
 * cap and clears the error. If an attempt has already been made and the text really changed, the
 * edit also replaces the create key with a fresh UUID. All fields are disabled while the creating
 * flag is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Keeps no state of its own. Every value lives in the passed-in holders, so the caller sees each
 * edit and can drive the creating, attempted and error flags.
 */
internal class CreateFormContent(
    private val createName: MutableState<String>,
    private val createAttempted: MutableState<Boolean>,
    private val createKey: MutableState<String>,
    private val createError: MutableState<String?>,
    private val createDomain: MutableState<String>,
    private val createUrl: MutableState<String>,
    private val creating: MutableState<Boolean>,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val name = readCreateName(createName)
            // This is read during composition, so the fields re-enable as soon as the creating
            // flag flips back to false.
            val canEdit = !readCreating(creating)
            // Remembered per holder instance, so the callback object stays the same across
            // recompositions. It compares against the live value read inside the lambda, not the
            // `name` captured above.
            val onNameChange = remember(createName, createAttempted, createKey, createError) {
                { nextName: String ->
                    // A changed value after an attempt gets a fresh create key
                    if (nextName != readCreateName(createName) && readCreateAttempted(createAttempted)) {
                        // Example: after one attempt, typing "Acme" then "Acme2" issues a new key.
                        // Before any attempt, or when the same text is re-sent, the key is kept,
                        // so retrying unchanged input reuses it.
                        writeCreateKey(createKey, UUID.randomUUID().toString())
                    }
                    // Input longer than 300 characters is cut, for example a 350-character paste
                    // keeps its first 300. The error is cleared on every change, even one that
                    // leaves the text the same.
                    writeCreateName(createName, nextName.take(300))
                    writeCreateError(createError, null)
                }
            }
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Company name") },
                singleLine = true,
                enabled = canEdit
            )
            val domain = readCreateDomain(createDomain)
            val canEditDomain = !readCreating(creating)
            val onDomainChange = remember(createDomain, createAttempted, createKey, createError) {
                { nextDomain: String ->
                    if (nextDomain != readCreateDomain(createDomain) && readCreateAttempted(createAttempted)) {
                        writeCreateKey(createKey, UUID.randomUUID().toString())
                    }
                    // The domain has the same 300-character cap and the same rule for replacing
                    // the key as the name.
                    writeCreateDomain(createDomain, nextDomain.take(300))
                    writeCreateError(createError, null)
                }
            }
            OutlinedTextField(
                value = domain,
                onValueChange = onDomainChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Domain") },
                singleLine = true,
                enabled = canEditDomain
            )
            val url = readCreateUrl(createUrl)
            val canEditUrl = !readCreating(creating)
            // The URI keyboard only changes the on-screen layout. The text is not checked here.
            val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            val onUrlChange = remember(createUrl, createAttempted, createKey, createError) {
                { nextUrl: String ->
                    if (nextUrl != readCreateUrl(createUrl) && readCreateAttempted(createAttempted)) {
                        writeCreateKey(createKey, UUID.randomUUID().toString())
                    }
                    // URLs get a larger cap of 2000 characters.
                    writeCreateUrl(createUrl, nextUrl.take(2000))
                    writeCreateError(createError, null)
                }
            }
            OutlinedTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL") },
                singleLine = true,
                keyboardOptions = keyboardOptions,
                enabled = canEditUrl
            )
            val error = readCreateError(createError)
            // The banner is shown only while an error message is set, and any edit above clears
            // it.
            if (error != null) {
                FsBanner(error, isError = true)
            }
        }
    }
}

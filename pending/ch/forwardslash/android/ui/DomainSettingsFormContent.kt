/*
 * Renders the body of the domain-registration form as a ColumnScope composable lambda that reads
 * and writes the shared DomainSettingsState. The typed input is normalized on every recomposition,
 * and the result drives both the preview line and the button's enabled check. Clicking the button
 * only stores an "add" WorkspaceDomainCommand in the confirmation state. Nothing is sent from this
 * class.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.WorkspaceDomainCommand
import ch.forwardslash.android.data.normalizeWorkspaceDomain
import java.util.UUID

private class DomainSettingsFormContent(
    private val state: DomainSettingsState,
    private val enabled: Boolean,
    private val confirmation: MutableState<WorkspaceDomainCommand?>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        p1: ColumnScope,
        p2: Composer?,
        p3: Int,
    ) {
        // normalizeWorkspaceDomain may throw on input it rejects, and runCatching turns any
        // failure into null. A null result hides the "Domain:" line and disables the review
        // button.
        val normalized = state.input.let { runCatching { normalizeWorkspaceDomain(it) }.getOrNull() }
        Text("Register domain with monthly hosting", style = MaterialTheme.typography.titleMedium)
        // An edit that would make the input longer than 300 characters is ignored, so the field
        // keeps its previous value rather than being cut to the limit.
        OutlinedTextField(
            state.input,
            { if (it.length <= 300) state.input = it },
            label = { Text("Domain name") },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        )
        normalized?.let { Text("Domain: $it") }
        state.rate?.let { r ->
            Text(
                "Current rate: ${r.amount} ${r.currency} / ${r.period}. This is a standalone " +
                    "charge outside base-plan allowances.",
            )
        }
        state.rateError?.let { FsBanner(it, true) }
        // The onClick repeats the button's own checks for a non-null domain and rate, so a command
        // is only built when both exist.
        Button(
            onClick = {
                if (normalized != null && state.rate != null) {
                    // The rate captured is the one shown when the button is clicked. Every click
                    // makes a new random UUID, so reviewing twice gives two commands with
                    // different ids.
                    confirmation.value = WorkspaceDomainCommand(
                        "add",
                        normalized,
                        null,
                        null,
                        null,
                        state.rate,
                        UUID.randomUUID().toString(),
                    )
                }
            },
            enabled = enabled && normalized != null && state.rate != null,
        ) { Text("Review monthly charge") }
    }
}

/*
 * Draws a change-password section: a title, three masked single-line fields and a submit button,
 * all bound to MutableState objects owned by the caller. Each keystroke writes the truncated text
 * straight back into its state, which recomposes the form with the new value. The button's click
 * lambda passes every state, the scope, the api and the expiry callback into changePassword, which
 * runs the request and can update busy, loading, error and notice. Callers must pass the same
 * state objects on every recomposition, because the remember keys compare them by identity.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordContent(
    private val currentPassword: MutableState<String>,
    private val enabled: Boolean,
    private val newPassword: MutableState<String>,
    private val repeatPassword: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(text = "Change password", style = MaterialTheme.typography.titleMedium)
        val value = currentPassword.value
        // A new transformation is built on every recomposition. It only masks what is drawn, so
        // currentPassword still holds the plain text.
        val visualTransformation = PasswordVisualTransformation()
        // Password input is capped at 500 characters.
        val onValueChange = remember(currentPassword) {
            { input: String -> currentPassword.value = input.take(500) }
        }
        // The label is a composable slot, so OutlinedTextField decides when and where to draw it.
        val composableLambda: @Composable () -> Unit = {
            Text(text = "Current", style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        OutlinedTextField(value = value, onValueChange = onValueChange, enabled = enabled, label = composableLambda, visualTransformation = visualTransformation, singleLine = true)
        val value2 = newPassword.value
        val visualTransformation2 = PasswordVisualTransformation()
        // Keyed on the state object itself, so the lambda is rebuilt only if the caller passes a
        // different MutableState. For example, pasting 600 characters stores only the first 500.
        val onValueChange2 = remember(newPassword) {
            { input: String -> newPassword.value = input.take(500) }
        }
        // The interpolated 8 renders as "At least 8". It is only label text, and nothing in this
        // class checks the new password's length.
        val composableLambda2: @Composable () -> Unit = {
            Text(text = "At least ${8}", style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        OutlinedTextField(value = value2, onValueChange = onValueChange2, enabled = enabled, label = composableLambda2, visualTransformation = visualTransformation2, singleLine = true)
        val value3 = repeatPassword.value
        val visualTransformation3 = PasswordVisualTransformation()
        val onValueChange3 = remember(repeatPassword) {
            { input: String -> repeatPassword.value = input.take(500) }
        }
        val composableLambda3: @Composable () -> Unit = {
            Text(text = "Repeat", style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        OutlinedTextField(value = value3, onValueChange = onValueChange3, enabled = enabled, label = composableLambda3, visualTransformation = visualTransformation3, singleLine = true)
        // Every value the click uses is a key. A changed scope, api or callback therefore yields a
        // fresh lambda rather than a stale one.
        val value4: () -> Unit = remember(busy, loading, currentPassword, newPassword, repeatPassword, error, notice, scope, api, onSessionExpired) {
            {
                changePassword(scope, busy, loading, currentPassword, newPassword, repeatPassword, error, notice, onSessionExpired, api)
            }
        }
        // Only the current and new fields must be non-empty, and repeatPassword is not checked
        // here. For example, current "a", new "b" and repeat "" still enables the button while
        // enabled is true.
        FsButton("Change password", value4, busy.value, enabled && currentPassword.value.length > 0 && newPassword.value.length > 0)
    }
}

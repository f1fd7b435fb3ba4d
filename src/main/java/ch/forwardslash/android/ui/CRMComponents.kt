/*
 * The shared building blocks the screens draw with: cards, banners, buttons and form controls, in
 * Material 3 with the FsColor palette. Cards and record rows pad less under the compact density.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Comfortable or compact padding for cards and rows, from the active appearance.
 */
@Composable
internal fun fsPadding() = if (LocalAppearance.current.density == "compact") 8.dp else 14.dp

/**
 * A bordered surface whose content is laid out in a column.
 */
@Composable
fun FsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, FsColor.border),
    ) {
        Column(Modifier.padding(fsPadding()), content = content)
    }
}

/**
 * Shows the message in error colours when isError is true, else in the quiet info colours.
 */
@Composable
fun FsBanner(message: String, isError: Boolean = false) {
    Text(
        message,
        color = if (isError) FsColor.error else FsColor.text,
        modifier = Modifier.fillMaxWidth()
            .background(if (isError) FsColor.errorSoft else FsColor.surfaceAlt, RoundedCornerShape(8.dp))
            .padding(12.dp),
    )
}

/**
 * A filled button; while loading it shows a spinner and takes no clicks.
 */
@Composable
fun FsButton(text: String, onClick: () -> Unit, loading: Boolean = false, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled && !loading) {
        FsButtonContent({ Text(text) }, loading, text)
    }
}

/**
 * A button body that swaps its content for a spinner and busyText while busy.
 */
@Composable
fun FsButtonContent(content: @Composable () -> Unit, busy: Boolean, busyText: String) {
    if (!busy) return content()
    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    Text(busyText)
}

@Composable
fun FsOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(onClick, modifier, enabled, border = BorderStroke(1.dp, FsColor.secondaryBorder), content = content)
}

/**
 * A text button; danger draws it in the error colour.
 */
@Composable
fun FsTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, danger: Boolean = false) {
    TextButton(
        onClick,
        modifier,
        enabled,
        colors = if (danger) ButtonDefaults.textButtonColors(contentColor = FsColor.error) else ButtonDefaults.textButtonColors(),
    ) { Text(text) }
}

/**
 * The label text inside a button.
 */
@Composable
fun FsText(text: String) = Text(text)

/**
 * The label of a text field.
 */
@Composable
fun FsFieldLabel(text: String) = Text(text)

/**
 * A checkbox with its label and an optional muted detail line below it.
 */
@Composable
fun FsCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true, detail: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange, enabled = enabled)
        Column {
            Text(label)
            detail?.let { Text(it, color = FsColor.muted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun FsFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
fun FsTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/**
 * Shows value on a button that opens the options; a picked option goes to onOptionSelected, which
 * is onValueChange unless given.
 */
@Composable
fun FsDropdownField(
    value: String,
    onValueChange: (String) -> Unit,
    options: List<String>,
    contentDescription: String,
    enabled: Boolean = true,
    onOptionSelected: (String) -> Unit = onValueChange,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        FsOutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().semantics { this.contentDescription = contentDescription },
            enabled = enabled,
        ) { Text(value) }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onOptionSelected(option) })
            }
        }
    }
}

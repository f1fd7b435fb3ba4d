/*
 * The Pages editor's pick list for one string value (written from its callers): shown through the
 * shared SettingsChoice, each option labelled with pageLabel.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun PageChoice(
    label: String,
    value: String,
    options: List<String>,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    SettingsChoice(label, if (value.isEmpty()) "None" else pageLabel(value), options.map { it to pageLabel(it) }, enabled, onPick)
}

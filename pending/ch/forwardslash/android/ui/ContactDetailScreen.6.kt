/*
 * Wraps reads and writes of Compose State holders in one-line functions, so section code passes a
 * state and a value instead of touching value directly, and draws one ContactChannel as a card.
 * Every setter replaces the whole value, so a map or list update needs a new collection.
 * canChangeCustomFields166 combines a stored flag with a stored predicate, and the card keeps no
 * state of its own.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.ContactChannel
import ch.forwardslash.android.data.ContactConsentEvent
import ch.forwardslash.android.data.ContactProfile

// Small state accessors and setters used by the contact detail, profile, consent and custom field
// sections, plus the channel card.

private fun readCustomFieldsFlag148(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing value goes through the Compose snapshot system, so composables that read this state are
 * recomposed after the change.
 */
fun setCustomFieldsFlag149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCustomFieldsMap151(state: MutableState<Map<String, Any?>>): Map<String, Any?> {
    return state.value
}

/**
 * The map is stored by reference, so callers pass a new map; changing the old one in place would
 * not write this state.
 */
fun setCustomFieldsMap152(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

fun readCustomFieldsFlag154(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setCustomFieldsFlag155(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCustomFieldsText157(state: MutableState<String>): String {
    return state.value
}

fun setCustomFieldsText158(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the stored lambda itself, not its result, so the caller decides when to run it.
 */
private fun readCustomFieldsFn159(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun readCustomFieldsFlag161(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setCustomFieldsFlag162(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The callback is only asked when the flag allows a change.
fun canChangeCustomFields166(canEditState: MutableState<Boolean>, canExportState: State<() -> Boolean>): Boolean {
    // Both values are read at call time, so a new lambda placed in the state is used on the next
    // call. Example: flag true with a lambda returning false gives false; flag false gives false
    // without running the lambda.
    return readCustomFieldsFlag161(canEditState) && readCustomFieldsFn159(canExportState)()
}

/**
 * Puts the channel value on the left and, for primary channels only, a Primary label on the far
 * right, with a metadata line below.
 */
@Composable
fun ContactChannelCard(channel: ContactChannel) {
    FsCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(channel.value, style = MaterialTheme.typography.bodyLarge)
            if (channel.isPrimary) {
                Text("Primary", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            }
        }
        // A null or blank type or status is dropped before joining. Type "Email" with status
        // "Verified" gives "Email · Verified", while a type alone gives "Email" with no separator.
        val bits = listOfNotNull(
            channel.type?.takeIf { text -> text.isNotBlank() },
            channel.status?.takeIf { text -> text.isNotBlank() },
        ).joinToString(" · ")
        // With neither part present the joined string is empty, so no empty metadata line is
        // drawn.
        if (bits.isNotBlank()) {
            Text(
                text = bits,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun setDetailProfile14(state: MutableState<ContactProfile>, value: ContactProfile) {
    state.value = value
}

fun setDetailText20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText44(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText47(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText50(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText59(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText62(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDetailFn63(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

fun setProfileText100(state: MutableState<String>, value: String) {
    state.value = value
}

fun setProfileText103(state: MutableState<String>, value: String) {
    state.value = value
}

fun setConsentText122(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The list is replaced as a whole, and appending to the old list would not write this state.
 */
fun setConsentEvents134(state: MutableState<List<ContactConsentEvent>>, value: List<ContactConsentEvent>) {
    state.value = value
}

fun setConsentText137(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Hands back the stored predicate without running it, like the other Fn readers.
 */
private fun readConsentFn138(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

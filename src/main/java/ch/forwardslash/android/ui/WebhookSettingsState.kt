/*
 * Holds the observable state of a webhook settings screen. This covers the fetched webhooks
 * snapshot, status flags, pending and reviewed commands, form input, a revealed secret, and error
 * and notice messages. Writing a Compose-backed field recomposes any UI that reads it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.forwardslash.android.data.NativeWebhooks
import ch.forwardslash.android.data.WebhookCommand

class WebhookSettingsState {
    var snapshot by mutableStateOf<NativeWebhooks?>(null)
    var fresh by mutableStateOf(false)
    var authorized by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var pending by mutableStateOf<WebhookCommand?>(null)
    var reviewed by mutableStateOf<WebhookCommand?>(null)
    var url by mutableStateOf("")
    /**
     * The set is read-only, so a selection change must assign a new set to notify Compose.
     */
    var selectedEvents by mutableStateOf<Set<String>>(emptySet())
    var secret by mutableStateOf<String?>(null)
    var secretId by mutableStateOf<String?>(null)
    var secretCommand by mutableStateOf<WebhookCommand?>(null)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * These three are plain fields, not Compose state, so writing them never triggers
     * recomposition.
     */
    var visible = false
    var visibilityGeneration = 0L
    var copiedSecret: String? = null
}

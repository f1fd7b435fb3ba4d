/*
 * Supplies the profile-load action as a suspend lambda that fetches the current user from the
 * given API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal fun webhookSettingsProfileLoad(api: ForwardslashApi): suspend CoroutineScope.() -> ApiResponse = {
    api.currentUser()
}

/*
 * Suspending pass-through that sends the entered workspace key and id to the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun connectWorkspaceKey(api: ForwardslashApi, enteredKey: String, id: String) =
    api.connectWorkspaceKey(enteredKey, id)

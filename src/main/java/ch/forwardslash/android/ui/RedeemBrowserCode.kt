/*
 * Suspending pass-through that sends the entered browser code and id to the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun redeemBrowserCode(api: ForwardslashApi, enteredCode: String, id: String) =
    api.redeemBrowserCode(enteredCode, id)

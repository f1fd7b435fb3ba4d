/*
 * Suspending pass-through that starts an API browser sign-in with address, provider and id.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun startBrowserSignIn(api: ForwardslashApi, address: String, provider: String, id: String) =
    api.startBrowserSignIn(address, provider, id)

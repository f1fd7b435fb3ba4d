/*
 * Helper that suspends while fetching the workspace domains from ForwardslashApi.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun writeDomains(api: ForwardslashApi) = api.getWorkspaceDomains()

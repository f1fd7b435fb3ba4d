/*
 * Private helper that suspends while fetching the workspace domains from ForwardslashApi.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun writeDomains(api: ForwardslashApi) = api.getWorkspaceDomains()

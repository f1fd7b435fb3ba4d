/*
 * Helper that suspends while fetching warmup data for the given domain.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun readResponse(api: ForwardslashApi, domain: String) = api.getWorkspaceWarmup(domain)

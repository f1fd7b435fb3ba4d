/*
 * Fetches the list of pipelines from the API as a suspending call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

private suspend fun loadPipelines(api: ForwardslashApi) = api.listPipelines()

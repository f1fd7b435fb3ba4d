/*
 * Runs workflow.prepareRelease for the given token on the IO dispatcher, suspending the caller
 * until that call returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CampaignBuilderWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.prepareReleaseOnIo(workflow: CampaignBuilderWorkspace, token: String) {
    withContext(Dispatchers.IO) {
        workflow.prepareRelease(token)
    }
}

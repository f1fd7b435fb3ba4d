/*
 * Shows a banner saying that the Contact request named by state.interlock.label must be reviewed
 * before any MCP Contact change.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class McpInterlockBannerItem(
    private val state: NativeMcpWorkflowState,
) : LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        FsBanner(
            "${state.interlock.label ?: "An original Contact request"} must be reviewed in " +
                "Contact Channels or Privacy before an MCP Contact change.",
        )
    }
}

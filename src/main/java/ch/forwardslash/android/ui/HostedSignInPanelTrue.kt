/*
 * Wraps a two-argument composable as ColumnScope panel content, always passing true; the
 * ColumnScope receiver is accepted but not forwarded.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Hosted sign-in form panel content: renders the steps for [screen] with the flag set to true.
 */
internal class HostedSignInPanelTrue(
    private val steps: @Composable (HostedScreen, Boolean) -> Unit,
    private val screen: HostedScreen,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Each composition renders the screen captured at construction.
     */
    @Composable
    override fun invoke(formPanel: ColumnScope) = steps(
        screen,
        true,
    )
}

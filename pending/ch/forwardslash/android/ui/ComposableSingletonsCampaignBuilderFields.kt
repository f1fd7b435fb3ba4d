/*
 * Keeps fixed composable lambdas as single shared values, so every use gets the same instance
 * instead of a new one. The RowScope ones suit row-content slots such as a Material 3 Button's
 * content, and each labelled one draws one fixed Text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$CampaignBuilderFieldsKt` {
    /**
     * Takes no receiver and draws nothing when invoked.
     */
    internal val lambda_1: @Composable () -> Unit = {
    }

    /**
     * Draws nothing, so a slot given this lambda stays empty.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Add exclusion ID")
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Remove decision")
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Add accepted decision")
    }
}

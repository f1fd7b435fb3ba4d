/*
 * Keeps five fixed composable lambdas as single shared values, each drawing one Text label inside
 * a RowScope, as a row-content slot such as a Material 3 Button's content expects; reusing one
 * gives the same instance every time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$CampaignCanvasFieldsKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Create empty canvas")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Remove node and its connections/goal")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Remove connection")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Add connection")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Add condition")
    }
}

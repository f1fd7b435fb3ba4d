/*
 * Holds composable content lambdas for the reports explorer screen as single shared instances.
 * Each property is evaluated once, when the object is first accessed, and every later read returns
 * that same lambda, so callers pass a stable value instead of allocating a new one on each
 * recomposition. Most take a RowScope receiver, so they can only be invoked inside row content
 * slots. Some come from factory functions; the rest render fixed text labels.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the reports explorer screen.
 */
object `ComposableSingletons$ReportsExplorerScreenKt` {
    /**
     * Property numbering does not follow the suffix of the factory each property calls, so find a
     * factory by its name, not by its position.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = reportsExplorerLambda1()

    internal val lambda_2: @Composable RowScope.() -> Unit = reportsExplorerLambda12()

    internal val lambda_3: @Composable RowScope.() -> Unit = reportsExplorerLambda20()

    internal val lambda_4: @Composable RowScope.() -> Unit = reportsExplorerLambda21()

    internal val lambda_5: @Composable RowScope.() -> Unit = reportsExplorerLambda22()

    internal val lambda_6: @Composable RowScope.() -> Unit = reportsExplorerLambda23()

    internal val lambda_7: @Composable RowScope.() -> Unit = reportsExplorerLambda24()

    internal val lambda_8: @Composable RowScope.() -> Unit = reportsExplorerLambda25()

    internal val lambda_9: @Composable RowScope.() -> Unit = reportsExplorerLambda26()

    internal val lambda_10: @Composable RowScope.() -> Unit = reportsExplorerLambda2()

    /**
     * These fixed labels take RowScope but do not use it, so each Text is laid out by whatever row
     * invokes the lambda.
     */
    internal val lambda_11: @Composable RowScope.() -> Unit = { Text("Retry saved reports") }

    internal val lambda_12: @Composable RowScope.() -> Unit = { Text("Retry report filters") }

    internal val lambda_13: @Composable RowScope.() -> Unit = { Text("Return to retained simple conditions") }

    internal val lambda_14: @Composable RowScope.() -> Unit = { Text("Copy simple conditions into nested editor") }

    internal val lambda_15: @Composable RowScope.() -> Unit = { Text("Remove condition") }

    internal val lambda_16: @Composable RowScope.() -> Unit = { Text("Add condition") }

    internal val lambda_17: @Composable RowScope.() -> Unit = { Text("Review records CSV export") }

    internal val lambda_18: @Composable RowScope.() -> Unit = reportsExplorerLambda10()

    /**
     * This takes no receiver, so it fits a plain composable slot rather than a row content slot,
     * as lambda_26 does too.
     */
    internal val lambda_19: @Composable () -> Unit = reportsExplorerLambda11()

    internal val lambda_20: @Composable RowScope.() -> Unit = reportsExplorerLambda13()

    internal val lambda_21: @Composable RowScope.() -> Unit = reportsExplorerLambda14()

    internal val lambda_22: @Composable RowScope.() -> Unit = reportsExplorerLambda15()

    internal val lambda_23: @Composable RowScope.() -> Unit = reportsExplorerLambda16()

    internal val lambda_24: @Composable RowScope.() -> Unit = reportsExplorerLambda17()

    internal val lambda_25: @Composable RowScope.() -> Unit = reportsExplorerLambda18()

    internal val lambda_26: @Composable () -> Unit = reportsExplorerLambda19()
}

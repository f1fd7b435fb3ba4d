/*
 * Holds fixed, pre-built composable lambdas for a company detail screen: a back icon button,
 * button labels, dialog titles and messages, a timeline header and a loading placeholder. Each
 * value is created once when the object initializes, so callers pass the same lambda instance on
 * every recomposition. The receiver type sets which content slot a lambda fits: RowScope for
 * button and bar rows, LazyItemScope for lazy-list item content, and no receiver for plain slots
 * such as dialog titles and text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

object CompanyDetailScreenComposableSingletons {
    /**
     * The content description is the label that screen readers announce for the icon-only button.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        IconButton(onClick = {}) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back to dashboard") }
    }

    internal val lambda2: @Composable RowScope.() -> Unit = { Text("Opportunity") }

    internal val lambda3: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val lambda4: @Composable RowScope.() -> Unit = { Text("Create") }

    internal val lambda5: @Composable () -> Unit = { Text("Edit company") }

    internal val lambda6: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val lambda7: @Composable RowScope.() -> Unit = { Text("Save") }

    internal val lambda8: @Composable () -> Unit = { Text("Delete company") }

    /**
     * The embedded newline splits the title-like question and the consequence onto two lines
     * within a single Text.
     */
    internal val lambda9: @Composable () -> Unit = {
        Text(text = "Delete this company?\nThis will delete the company, its contacts, and its opportunities.")
    }

    internal val lambda10: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * This label has a LazyItemScope receiver, so it can only be passed where a lambda with that
     * receiver is expected, not into a RowScope slot.
     */
    internal val lambda11: @Composable LazyItemScope.() -> Unit = { Text("Delete") }

    /**
     * Emits two children, a styled heading and a text button, with no Row or Column around them,
     * so their arrangement is left to the layout that invokes this lambda.
     */
    internal val lambda12: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Timeline",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(onClick = {}) { Text("Add activity") }
    }

    internal val lambda13: @Composable () -> Unit = { Text("Add activity") }

    internal val lambda14: @Composable RowScope.() -> Unit = { Text("Quick note") }

    internal val lambda15: @Composable RowScope.() -> Unit = { Text("Edit") }

    internal val lambda16: @Composable RowScope.() -> Unit = { Text("Delete") }

    /**
     * The string is passed to FsLoadingSkeleton as its label while further timeline entries load.
     */
    internal val lambda17: @Composable LazyItemScope.() -> Unit = { FsLoadingSkeleton("Loading more activity") }

    internal val lambda18: @Composable LazyItemScope.() -> Unit = { Text("Cancel") }

    internal val lambda19: @Composable RowScope.() -> Unit = { Text("Save") }

    internal val lambda20: @Composable LazyItemScope.() -> Unit = { Text("Delete activity") }

    internal val lambda21: @Composable LazyItemScope.() -> Unit = { Text(text = "Delete this timeline item?") }

    internal val lambda22: @Composable LazyItemScope.() -> Unit = { Text("Cancel") }

    internal val lambda23: @Composable RowScope.() -> Unit = { Text("Delete") }

    internal val lambda24: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val lambda25: @Composable RowScope.() -> Unit = { Text("Delete") }

    internal val lambda26: @Composable () -> Unit = { Text("Delete opportunity") }

    /**
     * Like the company deletion message, the newline splits the question from what gets removed.
     */
    internal val lambda27: @Composable () -> Unit = {
        Text(text = "Delete this opportunity?\nThis will delete the opportunity and its activities.")
    }

    internal val lambda28: @Composable () -> Unit = { Text("Cancel") }

    internal val lambda29: @Composable () -> Unit = { Text("Delete") }

    internal val lambda30: @Composable () -> Unit = { Text("Move to previous stage") }

    internal val lambda31: @Composable RowScope.() -> Unit = { Text("Mark as won") }

    internal val lambda32: @Composable () -> Unit = { Text("Cancel") }

    internal val lambda33: @Composable RowScope.() -> Unit = { Text("Save") }

    internal val lambda34: @Composable () -> Unit = { Text("Edit opportunity") }

    internal val lambda35: @Composable () -> Unit = { Text("Cancel") }

    internal val lambda36: @Composable RowScope.() -> Unit = { Text("Save") }
}

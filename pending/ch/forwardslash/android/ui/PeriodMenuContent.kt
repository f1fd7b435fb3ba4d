/*
 * Renders one dropdown menu item per fixed period string; tapping an item writes that string into
 * the shared period state, closes the menu and replaces the idempotency key.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.UUID

/**
 * The three states are supplied by the caller and shared with it, and this class only writes to
 * them.
 */
class PeriodMenuContent(
    private val periodState: MutableState<String>,
    private val idempotencyKeyState: MutableState<String>,
    private val periodMenuState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // These strings are stored verbatim in periodState, and their list order is the order
        // shown in the menu.
        val periods = listOf("one_time", "daily", "weekly", "monthly", "quarterly", "annual")
        periods.forEach { period ->
            val periodLabel = @Composable { PeriodLabel(period) }
            // Keying on both states and the period lets each item keep one click lambda across
            // recompositions.
            val menuClick = remember(periodState, period, idempotencyKeyState) {
                {
                    onPeriodSelected(
                        period,
                        periodState,
                        periodMenuState,
                        idempotencyKeyState
                    )
                }
            }
            DropdownMenuItem(

                text = periodLabel,
                onClick = menuClick
            )
        }
    }

    // Picks the period, closes the menu and starts a fresh idempotency key.
    private fun onPeriodSelected(
        value: String,
        periodState: MutableState<String>,
        periodMenuState: MutableState<Boolean>,
        idempotencyKeyState: MutableState<String>,
    ) {
        periodState.value = value
        periodMenuState.value = false
        // A new random key is made on every selection, even when the same period is picked again.
        idempotencyKeyState.value = UUID.randomUUID().toString()
    }
}

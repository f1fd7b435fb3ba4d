/*
 * Meters a render with a countdown that starts at 500 by default.
 */
package ch.forwardslash.android.ui

class CampaignRenderBudget(private var remaining: Int = 500) {
    var truncated = false
        private set

    // Consumes one unit; once the budget is spent, marks the render as truncated.
    fun take(): Boolean {
        // Example: starting at 2, two takes succeed, the third returns false and sets truncated,
        // which then stays true.
        if (remaining <= 0) {
            truncated = true
            return false
        }
        remaining -= 1
        return true
    }
}

/*
 * Callback that stores the passed value in the shared choices map under a fixed key, replacing any
 * earlier value.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ContactDuplicateReviewKeyChoiceSetter(
    private val choices: SnapshotStateMap<String, String>,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        choices[key] = p1
    }
}

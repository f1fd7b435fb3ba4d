/*
 * Turns an index into a key by looking up the provider contact and applying the key function.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ProviderPotentialContact

internal class ProviderItemKey(
    val key: (Any?) -> Any,
    val items: List<ProviderPotentialContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

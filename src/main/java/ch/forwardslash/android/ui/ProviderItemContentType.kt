/*
 * Turns an index into a content type by looking up the provider contact and applying the
 * content-type function.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ProviderPotentialContact

internal class ProviderItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<ProviderPotentialContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

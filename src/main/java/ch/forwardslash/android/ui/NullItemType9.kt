/*
 * Function that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

internal object NullItemType9 : Function1<Any?, Nothing?> {
	override operator fun invoke(it: Any?): Nothing? =
			null
}

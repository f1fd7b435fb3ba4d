/*
 * Gives each module list item no content type by returning null for any argument.
 */
package ch.forwardslash.android

// Default content type for list items: none.
object ModuleScreenNullContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? {
    return (null)
  }
}

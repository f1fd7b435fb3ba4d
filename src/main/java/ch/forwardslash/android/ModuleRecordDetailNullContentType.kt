/*
 * Supplies a content type for any list item by always returning null, whatever the argument.
 */
package ch.forwardslash.android

// Default content type for list items: none.
object ModuleRecordDetailNullContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? {
    return (null)
  }
}

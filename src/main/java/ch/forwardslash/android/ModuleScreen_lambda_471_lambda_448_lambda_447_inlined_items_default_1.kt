/*
 * Gives each module list item no content type by returning null for any argument.
 */
package ch.forwardslash.android

// Default content type for list items: none.
object ModuleScreen_lambda_471_lambda_448_lambda_447_inlined_items_default_1 : Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? {
    return (null)
  }
}

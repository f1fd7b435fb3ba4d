/*
 * Function object that maps every item to null, whatever it receives.
 */
package ch.forwardslash.android.ui

internal object ReportSavedListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

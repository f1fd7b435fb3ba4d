/*
 * Receipt value where only id is required; flags default false, other ids null.
 */
package ch.forwardslash.android.data

data class NativeOpportunityReceipt(
    val id: String,
    val concurrent: Boolean = false,
    val fromStatusId: String? = null,
    val projectId: String? = null,
    val projectCreated: Boolean = false
)

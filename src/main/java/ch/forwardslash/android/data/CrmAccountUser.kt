/*
 * Account user record where id and email are required and every other field may be null.
 */
package ch.forwardslash.android.data

data class CrmAccountUser(
    val id: String,
    val name: String?,
    val email: String,
    val pendingEmail: String?,
    val country: String?,
    val locale: String?,
    val currency: String?,
)

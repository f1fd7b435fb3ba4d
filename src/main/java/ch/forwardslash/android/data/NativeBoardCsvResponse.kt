/*
 * Carries an integer status plus an optional CSV body, error code and message.
 */
package ch.forwardslash.android.data

data class NativeBoardCsvResponse(
    val status: Int,
    val csv: String? = null,
    val errorCode: String? = null,
    val message: String? = null
)

package ch.forwardslash.android.data

/**
 * Holds an imported count and a nullable stopped string.
 */
data class NativeBoardCsvReceipt(
    val imported: Int,
    val stopped: String?,
)

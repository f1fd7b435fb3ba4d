package ch.forwardslash.android.data

data class CompanyStatusOption(
    val id: String,
    val label: String,
    val type: String?,
    val sort: Int,
)

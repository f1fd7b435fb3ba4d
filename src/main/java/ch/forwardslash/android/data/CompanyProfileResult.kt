package ch.forwardslash.android.data

sealed interface CompanyProfileResult {
    data class Ready(val profile: CompanyProfile) : CompanyProfileResult

    data class Failed(val message: String) : CompanyProfileResult
}

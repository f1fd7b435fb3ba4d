/*
 * Wraps an export request that may be null, so readers must check it.
 */
package ch.forwardslash.android.data

data class SettingsExportStatus(val request: SettingsExport?)

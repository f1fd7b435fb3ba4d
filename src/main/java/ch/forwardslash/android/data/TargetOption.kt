/*
 * One choice (owner, project, company or pipeline) a target can link to.
 */
package ch.forwardslash.android.data

data class TargetOption(val id: String, val name: String)

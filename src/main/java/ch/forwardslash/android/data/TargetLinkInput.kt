/*
 * Pairs an entity type with an entity id as two plain strings.
 */
package ch.forwardslash.android.data

data class TargetLinkInput(val entityType: String, val entityId: String)

/*
 * Pairs one pending channel edit with its source snapshot.
 */
package ch.forwardslash.android.data

/**
 * Defaults copy value and type from the entry matching targetId, else empty; they throw unless
 * kind is emails or phones.
 */
data class NativeContactChannelEditor(
    val source: NativeContactChannelSnapshot,
    val kind: String,
    val action: String,
    val targetId: String? = null,
    val value: String = source.entries(kind).firstOrNull { it.id == targetId }?.input.orEmpty(),
    val type: String = source.entries(kind).firstOrNull { it.id == targetId }?.type.orEmpty(),
    val replacementId: String? = null
)

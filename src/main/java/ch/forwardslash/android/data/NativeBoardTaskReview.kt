package ch.forwardslash.android.data

import java.util.UUID

// `instance` defaults to a fresh random id, so otherwise identical reviews with the
// same command, generation and access stay distinct.
data class NativeBoardTaskReview(
    val command: NativeBoardTaskCommand,
    val generation: Long,
    val access: Long,
    val recovering: Boolean = false,
    val instance: String = UUID.randomUUID().toString()
)

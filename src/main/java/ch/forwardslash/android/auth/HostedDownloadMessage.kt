/*
 * Inputs to HostedDownloadAssembler. Begin declares a transfer's size and starts it, and Chunk,
 * End and Failed name it by id. The assembler ignores Ready.
 */
package ch.forwardslash.android.auth

/**
 * Messages of the hosted download bridge: a download begins, arrives as ordered
 * base64-encoded chunks, and then ends or fails. [HostedDownloadAssembler] consumes
 * them.
 */
internal sealed interface HostedDownloadMessage {
    data object Ready : HostedDownloadMessage

    data class Begin(
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
    ) : HostedDownloadMessage

    /**
     * index starts at 0 and must rise by one with each chunk.
     */
    data class Chunk(
        val id: String,
        val index: Int,
        val data: String,
    ) : HostedDownloadMessage

    data class End(
        val id: String,
    ) : HostedDownloadMessage

    data class Failed(
        val id: String,
        val reason: String,
    ) : HostedDownloadMessage
}

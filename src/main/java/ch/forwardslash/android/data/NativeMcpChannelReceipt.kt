/*
 * The message shown once an MCP channel change is acknowledged.
 */
package ch.forwardslash.android.data

data class NativeMcpChannelReceipt(val message: String)

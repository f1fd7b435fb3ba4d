package ch.forwardslash.android.data

/** Result of an MCP verification pass: workspace, capabilities, tool catalog and identity. */
data class McpVerification(
  val workspaceId: String,
  val environment: String,
  val capabilities: List<String>,
  val tools: List<McpTool>,
  val toolsComplete: Boolean,
  val identity: NativeMcpIdentity,
)

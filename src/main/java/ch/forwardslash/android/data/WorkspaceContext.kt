/*
 * Holds a workspace's tenant id, display name and selectable options.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class WorkspaceContext(
    val tenantId: String,
    val name: String,
    val options: List<WorkspaceOption>,
)

/*
 * Builds the current workspace context from a JSON payload, and derives the user's role,
 * lowercased, which canManageWorkspace checks. currentWorkspaceRole relies on
 * parseWorkspaceContext's options and tenant id.
 */
/**
 * The first non-blank wins: the role on the option for the current tenant, then user.tenantRole,
 * user.tenant_role, then user.membership.role; otherwise null.
 */
fun currentWorkspaceRole(data: JSONObject): String? {
    val context = parseWorkspaceContext(data)
    val user = data.optJSONObject("user")
    return (
        context.options.firstOrNull { it.id == context.tenantId }?.role?.takeIf { it.isNotBlank() }
            ?: user?.optString("tenantRole")?.takeIf { it.isNotBlank() }
            ?: user?.optString("tenant_role")?.takeIf { it.isNotBlank() }
            ?: user
                ?.optJSONObject("membership")
                ?.optString("role")
                ?.takeIf { it.isNotBlank() }
    )?.lowercase()
}

/**
 * Case-insensitive, and a null role gives false.
 */
fun canManageWorkspace(role: String?): Boolean {
    return role?.lowercase() in setOf("admin", "owner")
}

fun parseWorkspaceContext(data: JSONObject): WorkspaceContext {
    val workspace = data.optJSONObject("workspace")
    val current = workspace?.optJSONObject("current")
    // Duplicates keep their first occurrence, and the rest sort by name ignoring case, with id
    // breaking ties.
    val options =
        buildList {
            // When workspace.options exists, memberships is ignored, and if both are missing the
            // list is empty.
            val array = workspace?.optJSONArray("options") ?: data.optJSONArray("memberships")
            if (array == null) return@buildList
            for (index in 0 until array.length()) {
                val option = array.optJSONObject(index) ?: continue
                // Entries with no active key count as active.
                if (option.has("active") && !option.optBoolean("active")) continue
                val id = option.optString("tenantId").ifBlank { option.optString("organizationId").ifBlank { option.optString("id") } }
                if (id.isBlank()) continue
                val tenant = option.optJSONObject("tenant")
                add(
                    WorkspaceOption(
                        id,
                        option.optString("name").ifBlank {
                            option.optString("displayName").ifBlank {
                                tenant?.optString("name")?.takeIf(String::isNotBlank) ?: id
                            }
                        },
                        option.optString("role"),
                    ),
                )
            }
        }.distinctBy { it.id }
            .sortedWith { first, second ->
                first.name.compareTo(second.name, ignoreCase = true).takeIf { it != 0 }
                    ?: first.id.compareTo(second.id)
            }
    // currentTenantId overrides workspace.current. The name falls back to the matching option,
    // then the id, then "Workspace" when no id is found.
    val id = data.optString("currentTenantId").ifBlank { current?.let { it.optString("tenantId").ifBlank { it.optString("id") } } ?: "" }
    val name =
        current?.optString("name")?.takeIf(String::isNotBlank)
            ?: options.firstOrNull { it.id == id }?.name
            ?: id.ifBlank { "Workspace" }
    return WorkspaceContext(id, name, options)
}

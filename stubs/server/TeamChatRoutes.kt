/*
 * Team chat for the stand-in server (see StandInServer.kt), read-only as the app uses it: the
 * conversation rail of the signed-in member, a conversation's messages in pages after a sequence,
 * and a search over message bodies of the member's conversations. Conversations and messages are
 * made by operator actions: chatConversation (tenant, title) -> id, with every member of the
 * workspace; chatMessage (tenant, conversation id, author email, body) -> id.
 * Records per workspace in store: "chat_conversations", "chat_messages".
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object TeamChatRoutes : Routes {
    private fun messages(tenant: String, conversation: String) =
        StandInServer.store.all(tenant, "chat_messages") { it.getString("conversationId") == conversation }.sortedBy { it.getLong("sequence") }

    private fun Request.conversations() = StandInServer.store.all(tenant, "chat_conversations") { c ->
        (0 until c.getJSONArray("members").length()).any { c.getJSONArray("members").getJSONObject(it).getString("userId") == user.id }
    }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/chat/conversations") { req ->
            val rows = req.conversations().map { c ->
                val last = messages(req.tenant, c.getString("id")).lastOrNull()
                JSONObject().put("id", c.getString("id")).put("type", "channel").put("title", c.getString("title"))
                    .put("privacy", "public_workspace").put("lastSequence", last?.getLong("sequence") ?: 0)
                    .put("lastMessageAt", last?.getString("createdAt") ?: JSONObject.NULL).put("lastReadSequence", 0)
                    .put("unread", messages(req.tenant, c.getString("id")).size).put("members", c.getJSONArray("members"))
                    .put("notificationLevel", "all").put("mutedUntil", JSONObject.NULL)
            }
            ok(JSONObject().put("conversations", JSONArray(rows)).put("currentUserId", req.user.id).put("tenantId", req.tenant))
        }

        route("GET", "/api/chat/conversations/{id}/messages") { req ->
            req.conversations().firstOrNull { it.getString("id") == req.param("id") } ?: notFound("conversation")
            val after = req.query("afterSequence")?.toLongOrNull() ?: 0
            val limit = req.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
            val page = messages(req.tenant, req.param("id")).filter { it.getLong("sequence") > after }.take(limit)
            ok(JSONObject().put("messages", JSONArray(page.map {
                JSONObject().put("id", it.getString("id")).put("sequence", it.getLong("sequence")).put("authorUserId", it.getString("authorUserId"))
                    .put("body", it.getString("body")).put("deleted", false).put("createdAt", it.getString("createdAt"))
                    .put("replyTo", JSONObject.NULL).put("reactions", JSONArray()).put("attachments", JSONArray())
            })).put("nextAfterSequence", if (page.size == limit) page.last().getLong("sequence") else JSONObject.NULL))
        }

        route("GET", "/api/chat/search") { req ->
            val q = req.query("q").orEmpty().trim().lowercase()
            if (q.length < 2) badRequest("Enter at least two characters.")
            val limit = req.query("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
            val hits = req.conversations().flatMap { c ->
                messages(req.tenant, c.getString("id")).filter { it.getString("body").lowercase().contains(q) }.map { m ->
                    JSONObject().put("messageId", m.getString("id")).put("conversationId", c.getString("id"))
                        .put("conversationLabel", c.getString("title")).put("authorUserId", m.getString("authorUserId"))
                        .put("sequence", m.getLong("sequence")).put("snippet", m.getString("body").take(120))
                }
            }.take(limit)
            ok(JSONObject().put("results", JSONArray(hits)))
        }

        operation("chatConversation") { args ->
            val members = AuthRoutes.accounts.values.filter { a -> a.workspaces.any { it.id == args[0] } }
                .map { JSONObject().put("userId", it.id).put("name", it.name) }
            store.create(args[0], "chat_conversations", JSONObject().put("title", args[1]).put("members", JSONArray(members))).getString("id")
        }
        operation("chatMessage") { args ->
            val author = AuthRoutes.byEmail(args[2]) ?: error("No account ${args[2]}")
            store.create(args[0], "chat_messages", JSONObject().put("conversationId", args[1]).put("authorUserId", author.id)
                .put("sequence", messages(args[0], args[1]).size + 1L).put("body", args[3])).getString("id")
        }
    }
}

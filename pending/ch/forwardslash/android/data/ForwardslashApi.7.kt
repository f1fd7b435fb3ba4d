/*
 * Builds requests for contact, campaign, sign-in session and privacy endpoints and passes each one
 * to the shared request helper, returning the ApiResponse it gives back. Most methods first build
 * a path with a path helper inside runCatching. If that helper throws, the method returns a local
 * 400 response with an error code and a user message, and no request is sent. Writes that take an
 * idempotency key check the key before anything else and forward it to request. Bad input is
 * handled in two ways: require throws IllegalArgumentException to the caller, while the campaign
 * metadata checks return 400 responses.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class ForwardslashApi {

    fun updateContactCustomFields(
        id: String,
        values: List<Pair<String, Any?>>
    ): ApiResponse {
        // Precondition: there must be 1 to 100 entries, and each field id must be non-blank and at
        // most 300 characters. Breaking it throws IllegalArgumentException instead of returning an
        // ApiResponse. Duplicate field ids are not rejected and go out as separate entries.
        require(values.isNotEmpty() && values.size <= 100 && values.all { it.first.isNotBlank() && it.first.length <= 300 })
        val array = JSONArray()
        // A null value becomes JSONObject.NULL so the entry still carries an explicit JSON null.
        // JSONObject.put with a plain null would drop the "value" key instead.
        values.forEach { (fieldID, value) ->
            array.put(JSONObject().put("fieldId", fieldID).put("value", value ?: JSONObject.NULL))
        }

        return request(
            "PATCH",
            contactCustomFieldsPath(id),
            JSONObject().put("values", array)
        )
    }

    fun ownAuthSessions(): ApiResponse = request("GET", authSessionListPath())

    fun revokeOwnAuthSession(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // An id that makes the path helper throw is reported as INVALID_SESSION_ID with status
        // 400, and nothing is sent.
        val path = runCatching { authSessionItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_SESSION_ID", "The sign-in session could not be revoked.")
        }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun deleteContact(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be removed.")
        }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun createCampaign(name: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/campaigns",
            campaignCreatePayload(name),
            idempotencyKey = idempotencyKey
        )
    }

    fun updateCampaignMetadata(
        id: String,
        name: String?,
        category: String?,
        score: Int?,
        senderDefault: String?,
        idempotencyKey: String
    ): ApiResponse {
        // The key is checked before the id and the fields, so its check comes before any of the
        // 400 responses below.
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { moduleRecordPath("Campaigns", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CAMPAIGN_ID", "The campaign could not be updated.")
        }
        // Only non-null arguments become fields, which makes this a partial update, and the first
        // invalid field returns early. Example: name "  Q3  " is trimmed to "Q3" and sent, while a
        // null category is left out.
        val fields = JSONObject()
        name?.trim()?.let {
            if (it.isEmpty() || it.length > 300) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Enter a campaign name up to 300 characters.")
            }
            fields.put("name", it)
        }
        // An empty trimmed category passes and is sent as "", unlike name, which must be
        // non-empty.
        category?.trim()?.let {
            if (it.length > 200) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Campaign category must be 200 characters or fewer.")
            }
            fields.put("category", it)
        }
        // The score is sent as given, with no range check.
        score?.let {
            fields.put("score", it)
        }
        senderDefault?.let {
            // senderDefault is compared untrimmed against the two allowed values.
            if (it !in setOf("alex", "sam")) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Choose a valid default sender.")
            }
            fields.put("senderDefault", it)
        }
        // If every optional argument is null, this returns 400 instead of sending an empty PATCH.
        if (fields.length() == 0) {
            return ApiResponse(400, null, "INVALID_CAMPAIGN", "There are no campaign changes to save.")
        }
        return request("PATCH", path, fields, idempotencyKey = idempotencyKey)
    }

    fun contactDetail(id: String): ApiResponse {
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be loaded.")
        }
        return request("GET", path)
    }

    fun contactConsentHistory(id: String): ApiResponse {
        // The page size is fixed at 25, and a failure in the path helper becomes the same
        // INVALID_CONTACT_ID response as elsewhere.
        val path = runCatching { "${contactItemPath(id)}/consent?limit=25" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Consent history could not be loaded.")
        }
        return request("GET", path)
    }

    fun updateContactLawfulBasis(id: String, basis: String, idempotencyKey: String): ApiResponse {
        // basis must be one of the four listed values or IllegalArgumentException is thrown, and
        // basisSource is always sent as "manual".
        require(basis in setOf("consent", "legitimate_interest", "contract", "none"))
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be updated.")
        }
        return request(
            "PATCH",
            path,
            JSONObject().put("lawfulBasis", basis).put("basisSource", "manual"),
            idempotencyKey = idempotencyKey
        )
    }

    fun addContactChannel(
        id: String,
        kind: String,
        value: String,
        type: String? = null
    ): ApiResponse {
        val cleanValue = value.trim()
        // The length limit depends on kind and is measured after trimming: 320 for emails, 80 for
        // phones. Example: kind "phones" with value " +41 79 " trims to 6 characters and passes. A
        // kind outside the two values fails here, before any path is built.
        require(kind in setOf("emails", "phones") && cleanValue.isNotEmpty() && cleanValue.length <= if (kind == "emails") 320 else 80)
        if (kind == "emails") {
            require(cleanValue.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
                "Enter a valid email address."
            }
        }
        // Emails go under "email", and phones go under "raw" as typed after trimming.
        val payload = JSONObject().put(if (kind == "emails") "email" else "raw", cleanValue)
        // A blank type is dropped, and a longer one is cut to 80 characters rather than rejected.
        type?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("type", it.take(80)) }
        val path = runCatching { contactChannelPath(id, kind) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact channel could not be added.")
        }
        return request("POST", path, payload)
    }

    fun makeContactChannelPrimary(id: String, kind: String, channelID: String): ApiResponse {
        val path = runCatching { contactChannelPath(id, kind, channelID) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The primary channel could not be changed.")
        }
        return request("PATCH", path, JSONObject().put("isPrimary", true))
    }

    fun removeContactChannel(
        id: String,
        kind: String,
        channelID: String,
        replacementID: String? = null
    ): ApiResponse {
        val path = runCatching { contactChannelPath(id, kind, channelID) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact channel could not be removed.")
        }
        // The replacement id is URL-encoded as UTF-8 and added as a query value after the checked
        // path. Without a replacement id nothing is appended.
        val suffix = replacementID?.let { "?replacement_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } ?: ""
        return request("DELETE", "$path$suffix")
    }

    fun verifyContactChannel(id: String, kind: String, channelID: String): ApiResponse {
        val path = runCatching {
            contactChannelPath(id, kind, channelID, true)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Channel verification could not be completed.")
        }
        return request("POST", path)
    }

    fun contactPrivacyHistory(id: String): ApiResponse {
        val path = runCatching { "${contactItemPath(id)}/dsar" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Privacy history could not be loaded.")
        }
        return request("GET", path)
    }

    fun requestContactDataExport(id: String): ApiResponse {
        val path = runCatching { "${contactItemPath(id)}/dsar/export" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The data export could not be requested.")
        }
        return request("POST", path)
    }

    fun requestContactErasure(id: String, reason: String, confirmEmail: String): ApiResponse {
        val cleanReason = reason.trim()
        val cleanConfirmEmail = confirmEmail.trim()
        // Both values are trimmed before the range check, so surrounding spaces don't count toward
        // the 3 to 1000 and 3 to 320 limits. The email is not format-checked here, unlike in
        // addContactChannel.
        require(cleanReason.length in 3..1000 && cleanConfirmEmail.length in 3..320) {
            "Provide a reason and confirmation email."
        }
        val path = runCatching { "${contactItemPath(id)}/dsar/erasure" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The erasure request could not be submitted.")
        }
        return request(
            "POST",
            path,
            JSONObject()
                .put("reason", cleanReason)
                .put("confirmEmail", cleanConfirmEmail)
        )
    }

    fun contactDuplicates(contactId: String, cursor: String? = null): ApiResponse {
        // The last segment of the validated CRM item path is the contact id sent as a query value.
        val path = runCatching { crmItemPath("contacts", contactId).substringAfterLast('/') }
            .getOrElse {
                return ApiResponse(400, null, "INVALID_CONTACT_ID", "Possible matches could not be loaded.")
            }
        // Query values are encoded with URLEncoder, and the page size is fixed at 50.
        val queryParts = mutableListOf(
            "contactId=${URLEncoder.encode(path, Charsets.UTF_8.name())}",
            "limit=50"
        )
        // A blank cursor is treated the same as no cursor, so the first page is requested.
        // Example: cursor "p 2" is encoded as "cursor=p+2" and appended after the limit.
        cursor?.takeIf { it.isNotBlank() }?.let {
            queryParts.add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        return request("GET", "/api/contacts/duplicates?${queryParts.joinToString("&")}")
    }

}

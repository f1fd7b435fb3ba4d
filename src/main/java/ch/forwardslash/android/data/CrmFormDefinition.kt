/*
 * Describes a CRM form: display texts, fields, submit and success wording, contact creation,
 * notification recipients and redirect target.
 */
package ch.forwardslash.android.data

data class CrmFormDefinition(
    val id: String,
    val title: String,
    val heading: String,
    val body: String,
    val fields: List<CrmFormField>,
    val submitLabel: String,
    val successMessage: String,
    val createContact: Boolean,
    val notificationEnabled: Boolean,
    val notificationRecipients: List<String>,
    val redirectUrl: String,
)

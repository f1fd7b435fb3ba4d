/*
 * Builds the rows of a contact detail list from one ContactProfile by declaring items on the
 * caller's LazyListScope. The rows run in a fixed order: a header, optional custom-field and
 * action cards, then email, phone, opportunity and campaign sections, and last a searchable,
 * filterable history. Each section shows a placeholder row when it is empty. The search text and
 * filter choice live in MutableState owned by the caller. The text field and filter row write that
 * state, and the history filtering reads it when the items are declared.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.ContactCampaign
import ch.forwardslash.android.data.ContactOpportunity
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.matchesContactActivity

/**
 * Items are added in call order, so the order of the blocks below is the on-screen row order.
 * hideExtras removes only the custom-field and action cards. The header and every list section are
 * always declared.
 */
private fun contactProfileItems(
    hideExtras: Boolean,
    profile: ContactProfile,
    onProfileAction: ((ContactProfile) -> Unit)?,
    api: ForwardslashApi,
    companyId: String,
    contactId: String,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    onOpportunityClick: (ContactOpportunity) -> Unit,
    onCampaignClick: (ContactCampaign, String) -> Unit,
    activitySearchQuery: MutableState<String>,
    activityFilter: MutableState<String>,
    lazyListScope: LazyListScope
) {
    //-----------------------------------------------------------------------
    //Contact Profile Header
    //-----------------------------------------------------------------------
    lazyListScope.item {
        // The header is declared before any hideExtras check, so it shows in both modes.
        ContactProfileHeader(profile, onProfileAction)
    }
    //-----------------------------------------------------------------------
    //Custom Fields
    //-----------------------------------------------------------------------
    if (!hideExtras) {
        // The card appears only if at least one custom field has a non-empty value. An empty map,
        // or one holding only empty strings, adds no row.
        if (profile.customFields.values.any { it.isNotEmpty() }) {
            lazyListScope.item {
                CustomFieldsCard(profile, api, companyId, contactId, onEdit, onDelete, onRefresh)
            }
        }
    }
    //-----------------------------------------------------------------------
    //Actions
    //-----------------------------------------------------------------------
    if (!hideExtras) {
        lazyListScope.item {
            ContactActionsCard(profile, api, companyId, onEdit, onDelete, onRefresh)
        }
    }
    //-----------------------------------------------------------------------
    //Emails
    //-----------------------------------------------------------------------
    lazyListScope.item {
        SectionHeader("Email Addresses")
    }
    // An empty list gets a placeholder item, so the section header never stands alone.
    if (profile.emails.isEmpty()) {
        lazyListScope.item {
            EmptyText("No email addresses are listed.")
        }
    } else {
        // Lazy list keys must be unique across the whole list, not just this section. A repeated
        // id among emails, phones, opportunities, campaigns or history entries makes the list
        // fail.
        lazyListScope.items(
            items = profile.emails,
            key = { item -> item.id }
        ) { email ->
            DetailRow(
                label = channelLabel(email),
                value = email.emailAddress
            )
        }
    }
    //-----------------------------------------------------------------------
    //Phones
    //-----------------------------------------------------------------------
    lazyListScope.item {
        SectionHeader("Phone Numbers")
    }
    if (profile.phones.isEmpty()) {
        lazyListScope.item {
            EmptyText("No phone numbers are listed.")
        }
    } else {
        lazyListScope.items(
            items = profile.phones,
            key = { item -> item.id }
        ) { phone ->
            DetailRow(
                label = channelLabel(phone),
                value = phone.telephoneNumber
            )
        }
    }
    //-----------------------------------------------------------------------
    //Opportunities
    //-----------------------------------------------------------------------
    lazyListScope.item {
        SectionHeader("Opportunity List")
    }
    if (profile.opportunities.isEmpty()) {
        lazyListScope.item {
            EmptyText("No opportunities are attached to this contact.")
        }
    } else {
        lazyListScope.items(
            items = profile.opportunities,
            key = { item -> item.id }
        ) { opportunity ->
            OpportunityCard(opportunity, onOpportunityClick)
        }
    }
    //-----------------------------------------------------------------------
    //Campaigns
    //-----------------------------------------------------------------------
    lazyListScope.item {
        SectionHeader("Campaign Participation")
    }
    if (profile.campaigns.isEmpty()) {
        lazyListScope.item {
            EmptyText("This contact is not listed in campaigns.")
        }
    } else {
        lazyListScope.items(
            items = profile.campaigns,
            key = { item -> item.id }
        ) { campaign ->
            CampaignCard(campaign, onCampaignClick)
        }
    }
    //-----------------------------------------------------------------------
    //Contact History
    //-----------------------------------------------------------------------
    lazyListScope.item {
        SectionHeader("Contact History")
    }
    //-----------------------------------------------------------------------
    //History Search
    //-----------------------------------------------------------------------
    lazyListScope.item {
        // Each keystroke replaces the caller's state value. The history rows below are then built
        // from the new text the next time this function declares items.
        OutlinedTextField(
            value = activitySearchQuery.value,
            onValueChange = { activitySearchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Search history") }
        )
    }
    lazyListScope.item {
        // The selected filter is stored in caller state and passed, with the search text, to
        // matchesContactActivity below.
        ActivityFilterRow(
            selected = activityFilter.value,
            onSelect = { activityFilter.value = it }
        )
    }
    // Only the 30 most recent entries are searched and shown
    val statedActivity = profile.history.take(30)
    val history = statedActivity.filter { item ->
        matchesContactActivity(item, activitySearchQuery.value, activityFilter.value)
    }
    // The emptiness check uses the full history, not the filtered slice. Three entries that all
    // fail the search therefore show the "no match" text, not the "no history" text.
    if (profile.history.isEmpty()) {
        lazyListScope.item {
            EmptyText("No contact history is available.")
        }
    } else if (history.isEmpty()) {
        lazyListScope.item {
            EmptyText("No recent history items match this search.")
        }
    } else {
        lazyListScope.items(
            items = history,
            key = { item -> item.id }
        ) { activity ->
            DetailRow(contactActivityKind(activity.description), activity.description)
        }
    }
}

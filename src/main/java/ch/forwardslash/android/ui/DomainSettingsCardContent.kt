/*
 * Renders one workspace domain's settings inside a column: ownership status and TXT details, each
 * configured use with its DNS records and actions, enable buttons for missing capabilities, and
 * removal. State-changing actions never call the API here; they store the command built by
 * changeDomain in the shared confirmation state. Reading attached pages goes through readPages
 * with the given scope and API, and its results come back through the state's attached and
 * attachedFresh collections, keyed by the domain row's id. Each button's enabled flag combines the
 * caller's enabled value with the loading, busy, tracking and pagesLoading flags.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomain
import ch.forwardslash.android.data.WorkspaceDomainCommand

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DomainSettingsCardContent(
  row: WorkspaceDomain,
  state: DomainSettingsState,
  clipboard: ClipboardManager,
  enabled: Boolean,
  confirmation: MutableState<WorkspaceDomainCommand?>,
  scope: CoroutineScope,
  api: ForwardslashApi,
  onSessionExpired: () -> Unit,
  onOpenPage: (String, String) -> Unit,
) {
  Text(
    text = row.domain,
    style = MaterialTheme.typography.titleMedium,
  )
  val ownership = "Ownership: " + row.status
  Text(text = ownership)
  row.lastError?.let {
    Text(text = it)
  }
  row.lastCheckedAt?.let {
    val checked = "Last ownership check: " + it
    Text(text = checked)
  }
  val host = "TXT host: _forwardslash." + row.domain
  Text(text = host)
  val fresh = state.fresh
  // The token is shown and copyable only when the state is fresh and the row carries a token;
  // otherwise the user is asked to refresh instead.
  if (fresh && row.txtToken != null) {
    val token = "TXT value: " + row.txtToken
    Text(text = token)
    TextButton(
      onClick = {
        if (state.fresh && !state.loading && !state.busy) {
          clipboard.setText(AnnotatedString(row.txtToken))
          state.notice = "Ownership TXT value copied."
        }
      },
      enabled = !state.loading && !state.busy,
    ) {
      Text(text = "Copy TXT value")
    }
  } else {
    Text(text = "Refresh to read the current ownership TXT value.")
  }
  TextButton(
    onClick = {
      confirmation.value = changeDomain("verify_ownership", row)
    },
    enabled = enabled,
  ) {
    Text(text = "Verify ownership")
  }
  row.uses.forEach { use ->
    HorizontalDivider()
    // Capitalizes only the first character, so a use named "sending" is shown as "Sending: "
    // followed by its status.
    val useName = use.use.replaceFirstChar { it.uppercase() }
    val usePrefix = useName + ": " + use.status
    Text(text = usePrefix)
    use.lastError?.let {
      Text(text = it)
    }
    use.dns.forEach { record ->
      val validText = record.valid?.let {
        if (it) {
          " \u00b7 verified"
        } else {
          " \u00b7 not verified"
        }
      }
        ?: ""
      val line = record.type + " \u00b7 " + record.host + " \u00b7 " + record.value + validText
      Text(text = line)
    }
    // The pages use gets a read button in place of a verify button, since disabling it depends on
    // a fresh read of attached pages.
    val pages = use.use == "pages"
    if (pages) {
      TextButton(
        onClick = {
          readPages(state, scope, onSessionExpired, api, row)
        },
        enabled = state.fresh && !state.loading && !state.busy && state.pagesLoading == null,
      ) {
        Text(text = "Read attached pages")
      }
      state.attached[row.id]?.let { pages2 ->
        val current = state.attachedFresh.contains(row.id)
        val pageCount = pages2.size
        val pageSummary = if (current) {
          "Current attached pages: "
        } else {
          "Earlier attached pages (read again): "
        }
        Text(text = pageSummary + pageCount)
        pages2.forEach { page ->
          TextButton(
            onClick = {
              onOpenPage(page.id, page.title)
            },
            enabled = !state.busy && state.pagesLoading == null,
          ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                text = page.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
              )
              Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
              )
            }
          }
        }
      }
    } else {
      val clickUse = use
      TextButton(
        onClick = {
          confirmation.value = changeDomain("verify_use", row, clickUse.use)
        },
        enabled = enabled && (use.use != "tracking" || state.tracking),
      ) {
        Text(text = "Verify " + use.use)
      }
    }
    TextButton(
      onClick = {
        confirmation.value = changeDomain("disable", row, use.use)
      },
      // Pages can only be disabled once a fresh read shows no attached pages.
      enabled = enabled && (use.use != "tracking" || state.tracking) && (use.use != "pages" || (state.attachedFresh.contains(row.id) && state.attached[row.id]?.isEmpty() == true)),
    ) {
      Text(text = "Disable " + use.use)
    }
  }
  // Only capabilities the row does not already use get an enable button, and tracking is offered
  // only when state.tracking is set. For example, uses of [sending] with tracking off leaves only
  // "Enable pages".
  val capabilities = listOf("sending", "pages", "tracking")
  val enableable = capabilities.filter { command ->
    row.uses.none { use -> use.use == command } && (command != "tracking" || state.tracking)
  }
  enableable.forEach { command ->
    TextButton(
      onClick = {
        confirmation.value = changeDomain("enable", row, command)
      },
      enabled = enabled && row.status == "verified",
    ) {
      Text(text = "Enable " + command)
    }
  }
  TextButton(
    onClick = {
      confirmation.value = changeDomain("remove", row)
    },
    enabled = enabled && row.uses.isEmpty(),
  ) {
    Text(text = "Remove")
  }
  // This only shows a notice; no billing action is taken here.
  if (row.subscriptionItem != null) {
    Text(text = "A hosting subscription item is associated with this registry record. Review current billing separately.")
  }
}

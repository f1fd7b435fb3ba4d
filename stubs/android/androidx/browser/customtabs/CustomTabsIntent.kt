/*
 * Stand-in for androidx.browser's CustomTabsIntent (Google's Android-only library, not served
 * here): it opens the address in the browser with a VIEW intent, as Custom Tabs falls back to.
 */
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        private var showTitle = false

        fun setShowTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }

        fun build() = CustomTabsIntent(
            Intent(Intent.ACTION_VIEW).putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (showTitle) 1 else 0),
        )
    }
}

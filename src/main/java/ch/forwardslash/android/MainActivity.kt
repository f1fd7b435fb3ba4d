/*
 * The launcher activity. The legacy build shows the native CRM (ForwardslashApp); the live build shows the hosted website behind its native sign-in
 * (HostedApp over a HostedWebHost); app links reach the host at launch and through onNewIntent,
 * and the host's path and the link-proof flag survive recreation in the saved state.
 */
package ch.forwardslash.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ch.forwardslash.android.auth.HostedAppLinkDelivery
import ch.forwardslash.android.auth.HostedWebPolicy
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.hostedAppLinkDelivery
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.ForwardslashTheme
import ch.forwardslash.android.ui.HostedApp
import ch.forwardslash.android.ui.HostedWebHost

class MainActivity : ComponentActivity() {
    private var host: HostedWebHost? = null
    private var proofHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BuildConfig.LEGACY_NATIVE_CRM) {
            val api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(this))
            setContent { ForwardslashTheme { ForwardslashApp(api) } }
            return
        }
        proofHandled = savedInstanceState?.getBoolean(PROOF_HANDLED) ?: false
        val policy = HostedWebPolicy(if (BuildConfig.IS_DEV) "https://dev.portal.example" else "https://portal.example")
        val link = deliver(policy, intent, newIntent = false).link
        val host = HostedWebHost(this, policy, SecureSessionStore(this), savedInstanceState?.getString(SAVED_PATH), link)
        this.host = host
        setContent { ForwardslashTheme { HostedApp(host) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val host = host ?: return
        deliver(host.policy, intent, newIntent = true).link?.let(host::openAppLink)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PROOF_HANDLED, proofHandled)
        host?.savedPath()?.let { outState.putString(SAVED_PATH, it) }
    }

    override fun onDestroy() {
        host?.destroy()
        super.onDestroy()
    }

    /** Reads the intent's link; a link that carries a proof is taken off the intent once read. */
    private fun deliver(policy: HostedWebPolicy, intent: Intent?, newIntent: Boolean): HostedAppLinkDelivery {
        val delivery = hostedAppLinkDelivery(policy, intent?.data?.toString(), proofHandled, newIntent)
        proofHandled = delivery.proofHandled
        if (delivery.consumeIntentData) intent?.data = null
        return delivery
    }

    private companion object {
        const val SAVED_PATH = "hosted_saved_path"
        const val PROOF_HANDLED = "hosted_proof_handled"
    }
}

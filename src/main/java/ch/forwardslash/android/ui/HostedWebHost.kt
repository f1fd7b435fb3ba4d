/*
 * Runs a hosted website inside one main WebView and lays native sign-in, MFA and account screens
 * over it, all exposed to the UI as Compose state. Public actions such as signIn and
 * signOutOnThisDevice send auth requests to the page through a message bridge that document-start
 * scripts install. Replies arrive in onAuthMessage and settle waits keyed by request id.
 * Main-frame callbacks from MainClient feed mainFrameCommitted and mainFramePainted, which move
 * the screen from Starting to Website, Welcome or Offline. HostedWebPolicy decides for each URL
 * whether it loads here, opens elsewhere or is blocked. Every entry point checks destroyed, so
 * calls made after destroy() do nothing.
 */
package ch.forwardslash.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import ch.forwardslash.android.auth.DeviceMfa
import ch.forwardslash.android.auth.HostedAuthMessage
import ch.forwardslash.android.auth.HostedAuthRequest
import ch.forwardslash.android.auth.HostedAuthResult
import ch.forwardslash.android.auth.HostedDownloadMessage
import ch.forwardslash.android.auth.HostedMfaCancel
import ch.forwardslash.android.auth.HostedMfaFlow
import ch.forwardslash.android.auth.HostedMfaHttpClient
import ch.forwardslash.android.auth.HostedMfaPhase
import ch.forwardslash.android.auth.HostedMfaState
import ch.forwardslash.android.auth.HostedProvider
import ch.forwardslash.android.auth.HostedStartupNavigation
import ch.forwardslash.android.auth.HostedWebPolicy
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SignInOutcome
import ch.forwardslash.android.auth.hostedClientApp
import ch.forwardslash.android.auth.hostedMfaAdoptions
import ch.forwardslash.android.auth.hostedSavedPath
import ch.forwardslash.android.auth.hostedStartupNavigation
import ch.forwardslash.android.auth.pageDownloadRequest
import ch.forwardslash.android.auth.pageSignOutRequest
import ch.forwardslash.android.auth.parseHostedAuthMessage
import ch.forwardslash.android.auth.parseHostedDownloadMessage
import ch.forwardslash.android.auth.sessionProbeRequest
import ch.forwardslash.android.auth.signInFieldError
import ch.forwardslash.android.auth.startSignInOutcome
import ch.forwardslash.android.auth.startSignInRequest

import java.io.ByteArrayInputStream
import java.net.URI
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Owns the main WebView and its popups for one activity. Construction configures the view and asks
 * hostedMfaAdoptions to start loading. restoredPath and initialLink are read only in that startup
 * callback. destroy() must be called once to release the views, the listeners and the coroutine
 * scope.
 */
internal class HostedWebHost(
    private val activity: ComponentActivity,
    val policy: HostedWebPolicy,
    val store: SecureSessionStore,
    restoredPath: String?,
    initialLink: String?,
) {
    /**
     * The single main WebView. configureMain attaches its clients, bridges and download listener
     * during init, before anything loads.
     */
    val webView: WebView = WebView(activity).fillingItsSlot()
    /**
     * Popup windows opened by same-origin pages, never more than MAX_POPUPS. closePopup removes an
     * entry before it destroys the view, so membership in this list tells late callbacks whether a
     * popup is still live.
     */
    val popups = mutableStateListOf<HostedPopup>()
    /**
     * Only goTo writes this, and goTo also keeps websiteShowing in step for the request
     * interceptor, which runs off the main thread.
     */
    var screen: HostedScreen by mutableStateOf(HostedScreen.Starting)
        private set
    /**
     * True while a native auth request, or an MFA send or adoption, is in flight. signIn,
     * signOutOnThisDevice and submitMfaCode refuse to start while it is set.
     */
    var pending by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
    /**
     * Becomes false when WebView lacks the message-listener or document-start-script feature, or
     * when installing the bridges throws. Without the bridges, native sign-in has no way to reach
     * the page.
     */
    var nativeSignInAvailable by mutableStateOf(true)
        private set
    /**
     * Mirrors view.canGoBack() after every history update and finished page. handlesBack reads it
     * only on the Website screen.
     */
    var canGoBack by mutableStateOf(false)
        private set
    /**
     * Elapsed-realtime instant before which signIn returns silently. For example, a refusal with
     * retryAfterSeconds 12 at realtime 100000 gives 112000.
     */
    var retryAtMillis by mutableStateOf(0L)
        private set
    var draftEmail by mutableStateOf("")
    /**
     * Main.immediate resumes on the main thread without reposting when already there.
     * SupervisorJob keeps one failing child, such as a store cleanup, from cancelling the timeout
     * and reveal jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used to post view destruction and MFA timers to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Capabilities and downloads report user-facing messages by setting notice.
     */
    private val capabilities = HostedWebCapabilities(activity, policy.origin) { notice = it }
    private val downloads = HostedDownloadSaver(activity) { notice = it }
    private val clientApp = hostedClientApp("0.2.5")
    /**
     * Handles for the document-start scripts, so destroy can remove them.
     */
    private val scripts = mutableListOf<ScriptHandler>()
    /**
     * Outstanding auth requests keyed by request id. The linked map keeps send order for
     * flushAuth. Each entry leaves the map exactly once, through settleAuth or through its
     * timeout, so its onResult runs at most once.
     */
    private val authWaits = linkedMapOf<String, AuthWait>()
    /**
     * Moves a screen still on Starting to Offline after START_TIMEOUT_MS. A new start replaces it,
     * and a settled commit or a failure cancels it.
     */
    private var startTimeout: Job? = null
    /**
     * revealJob and revealUrl together let scheduleReveal ignore repeat calls for a URL whose poll
     * is still running.
     */
    private var revealJob: Job? = null
    private var revealUrl: String? = null
    /**
     * In-site path to return to after sign-in. Startup, app links, signed-out routes and MFA
     * adoptions set it. completeSignIn and enterWebsite clear it once they use it.
     */
    private var redirectTo: String? = null
    /**
     * Serialized page-download request waiting for the download bridge to report Ready. Only the
     * latest request is kept.
     */
    private var pendingPageDownload: String? = null
    /**
     * Email and password of the last attempt, kept so sendSignInLink can resend with sendLink.
     * Most outcomes clear it, but CheckEmail, PasswordNotSet and a lost reply keep it.
     */
    private var lastStart: Pair<String, String>? = null
    /**
     * Created lazily by nativeMfa and reused afterwards. mfaClient is kept only so destroy can
     * close it.
     */
    private var mfa: HostedMfaFlow? = null
    private var mfaClient: HostedMfaHttpClient? = null
    /**
     * Destination to resume after MFA completes. retry prefers it over the current URL.
     */
    private var mfaContinuationUrl: String? = null
    private var guardedPasswordWindow = false
    private var guardedPasswordWindowUnsupported = false
    /**
     * Makes a non-forced retireNativeCredentials run only once.
     */
    private var nativeRetired = false
    /**
     * Tail of a chain of IO jobs on the store. Each new job joins the previous one, so store
     * operations run in the order they were started.
     */
    private var storeJob: Job
    /**
     * True from onPageStarted until the page finishes or fails. While it is true,
     * ensureSignInDocument does not reload a signed-out page just because its bridge has not
     * reported Ready yet.
     */
    private var mainLoading = false
    /**
     * Reply channel from the most recent Ready message. It is replaced each time a new document
     * reports Ready.
     */
    private var authProxy: JavaScriptReplyProxy? = null
    private var downloadProxy: JavaScriptReplyProxy? = null
    /**
     * Set by completeSignIn. The first history entry that requires a session then clears the back
     * stack, so Back cannot return to sign-in pages.
     */
    private var clearHistoryOnCommit = false
    /**
     * True after sign-in completes and until the website is entered. If the load lands on a
     * signed-out route instead, Welcome shows an error.
     */
    private var expectingSession = false
    /**
     * Counts non-forced sign-in page loads against MAX_SIGN_IN_CONTEXT_LOADS. It resets on Ready
     * or when no auth waits remain.
     */
    private var signInContextLoads = 0
    /**
     * Blocks repeat non-forced sign-in loads until a same-origin page commits.
     */
    private var signInContextRequested = false
    private var destroyed = false
    /**
     * These three are volatile because MainClient.shouldInterceptRequest reads them on a WebView
     * background thread.
     */
    @Volatile private var websiteShowing = false
    @Volatile private var providerDeadline = 0L
    @Volatile private var activeProvider: HostedProvider? = null
    /**
     * The href reported with Ready. post sends credential-carrying requests only while the current
     * URL has the same scheme, host and path.
     */
    private var authReadyHref: String? = null

    init {
        // This is a process-wide static switch, so it affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(false)
        // The clients and bridges are configured before the startup callback below can load
        // anything.
        configureMain()
        // Lets MFA adoptions handled outside this host set the redirect path and open the auth
        // links queued meanwhile here.
        hostedMfaAdoptions.registerNavigation(policy.origin, this, { redirectTo = it }, ::openAppLink)
        // Runs on IO and swallows failures. It becomes the first link of the storeJob chain.
        storeJob = scope.launch(Dispatchers.IO) { runCatching { store.retainOnlyOrigin(policy.origin) } }
        hostedMfaAdoptions.startHost(policy.origin, this) {
            // The callback checks destroyed first, so nothing loads into a view that has been torn
            // down.
            if (!destroyed) {
                val startup = hostedStartupNavigation(policy, initialLink, redirectTo, restoredPath)
                // The business path chosen at startup replaces redirectTo, which may have been set
                // by an adoption in the meantime.
                redirectTo = startup.businessPath
                when (startup) {
                    is HostedStartupNavigation.Account -> showAccount("Northwind", startup.url)
                    is HostedStartupNavigation.Fresh -> startFresh(startup.url)
                }
            }
        }
    }

    /**
     * Tells the UI whether back() has anything to do. Website counts only when the WebView has
     * history, which matches the cases back() handles.
     */
    val handlesBack: Boolean
        get() = hostedMfaAdoptions.busy(policy.origin) ||
            popups.isNotEmpty() ||
            screen is HostedScreen.Mfa ||
            screen is HostedScreen.CheckEmail ||
            screen is HostedScreen.Account ||
            screen == HostedScreen.Website && canGoBack

    /**
     * Sign-in runs these checks in order: state guards, field validation, rate limit, building the
     * request, then a bridge round trip that is capped at START_TIMEOUT_MS.
     */
    fun signIn(email: String, password: String, sendLink: Boolean = false) {
        // leaveMfa has side effects (it leaves the MFA flow or sets a notice), so it is evaluated
        // last and only after pending and destroyed have passed.
        if (pending || destroyed || !leaveMfa()) return
        mfaContinuationUrl = null
        // Field errors are shown before the rate limit or any network work.
        signInFieldError(email, password)?.let {
            goTo(HostedScreen.Welcome(it))
            return
        }
        // While throttled, the call returns with no message and no change of state.
        if (SystemClock.elapsedRealtime() < retryAtMillis) return
        // Building the request can throw. That is treated as an input error.
        val request = runCatching { startSignInRequest(newId(), email, password, sendLink) }.getOrElse {
            goTo(HostedScreen.Welcome("Enter your email address and password."))
            return
        }
        pending = true
        lastStart = email to password
        sendAuth(request, START_TIMEOUT_MS) { result ->
            pending = false
            // A null result means the wait timed out. The request may still have signed the user
            // in, so recoverLostSignIn probes the session before deciding what to show.
            if (result == null) {
                recoverLostSignIn()
                return@sendAuth
            }
            // The last CheckEmail flag is true only when this call was a link resend made from the
            // CheckEmail screen.
            when (val outcome = startSignInOutcome(result, email)) {
                is SignInOutcome.SignedIn -> {
                    lastStart = null
                    completeSignIn(outcome.destination)
                }
                is SignInOutcome.Mfa -> {
                    lastStart = null
                    if (!stopUnsupportedGuardedPasswordStep()) showMfa(outcome.challenge, outcome.device)
                }
                is SignInOutcome.EnrolRequired -> {
                    lastStart = null
                    if (!stopUnsupportedGuardedPasswordStep())
                        // Enrolment happens on the website inside the Account screen, and the
                        // enrolment URL carries the pending redirect.
                        showAccount("Two-factor code", policy.enrolmentUrl(outcome.challenge, redirectTo))
                }
                is SignInOutcome.CheckEmail ->
                    goTo(
                        HostedScreen.CheckEmail(
                            outcome.email,
                            outcome.isNew,
                            outcome.sent,
                            sendLink && screen is HostedScreen.CheckEmail,
                        ),
                    )
                is SignInOutcome.AccountNotFound -> {
                    lastStart = null
                    goTo(HostedScreen.Welcome(problem = HostedProblem(HostedProblem.Kind.NOT_FOUND, outcome.email)))
                }
                is SignInOutcome.PasswordNotSet ->
                    goTo(HostedScreen.Welcome(problem = HostedProblem(HostedProblem.Kind.NO_PASSWORD, outcome.email)))
                is SignInOutcome.Refused -> {
                    lastStart = null
                    // For example, retryAfterSeconds 12 blocks signIn for 12000 ms of elapsed
                    // realtime.
                    if (outcome.retryAfterSeconds > 0)
                        retryAtMillis = SystemClock.elapsedRealtime() + outcome.retryAfterSeconds * 1000L
                    goTo(HostedScreen.Welcome(outcome.message))
                }
            }
        }
    }

    /**
     * Resends with the stored credentials. Once an outcome has cleared them, the user is asked for
     * the password again.
     */
    fun sendSignInLink() {
        val current = lastStart
        if (current == null) {
            goTo(HostedScreen.Welcome("Enter your password."))
            return
        }
        signIn(current.first, current.second, sendLink = true)
    }

    fun submitMfaCode(code: String) {
        // Ignored unless the MFA screen is showing and nothing is in flight.
        if (screen is HostedScreen.Mfa && !pending && !destroyed) mfa?.submitCode(code)
    }

    fun useAuthenticatorCode() {
        // If the flow accepts the switch to code entry, nothing else is done. Otherwise a notice
        // appears only while an adoption is busy.
        if (mfa?.useCode() == true) return
        if (hostedMfaAdoptions.busy(policy.origin)) notice = "Signing you in…"
    }

    /**
     * Providers outside HostedProvider.offered only get a notice. For an offered provider, the
     * deadline is set before loading, so the interceptor treats the provider's pages as part of
     * the flow.
     */
    fun startProvider(provider: HostedProvider) {
        if (destroyed || !leaveMfa()) return
        if (provider !in HostedProvider.offered) {
            notice =
                "Google sign-in doesn’t work inside the app yet. Use email, or open northwind.example in your browser to continue with Google."
            return
        }
        beginProvider(provider)
        showAccount(provider.label, policy.providerStartUrl(provider, redirectTo))
    }

    fun openWebsiteSignIn() = showAccount("Welcome", policy.signInContextUrl(redirectTo))

    fun openCreateAccount() = showAccount("Create account", "${policy.origin}/signin?intent=create")

    fun openForgotPassword() = showAccount("Forgot password?".trimEnd('?'), "${policy.origin}/forgot-password")

    fun openTerms() = showAccount("Terms", "${policy.origin}/terms")

    fun openPrivacy() = showAccount("Privacy policy", "${policy.origin}/privacy")

    fun closeAccount() {
        clearProvider()
        backToWelcome(null)
    }

    /**
     * Forces a reload unless the view is already on a signed-out route. On such a route,
     * ensureSignInDocument reloads only when that document's bridge is not ready.
     */
    fun backToWelcome(message: String?) {
        if (!leaveMfa()) return
        lastStart = null
        goTo(HostedScreen.Welcome(message))
        ensureSignInDocument(force = !policy.isSignedOutRoute(webView.url))
    }

    /**
     * Resumes an interrupted MFA destination first. Otherwise it reloads the current URL when that
     * URL needs a session, or the start URL when it does not.
     */
    fun retry() {
        if (!leaveMfa()) return
        mfaContinuationUrl?.let {
            startFresh(it)
            return
        }
        startFresh(webView.url?.takeIf(policy::requiresSession) ?: policy.startUrl(null))
    }

    /**
     * The callback ignores its result and also runs on timeout. Local website data and stored
     * credentials are therefore cleared even when the page never answers within
     * SIGN_OUT_TIMEOUT_MS.
     */
    fun signOutOnThisDevice() {
        if (destroyed || !leaveMfa()) return
        pending = true
        sendAuth(pageSignOutRequest(newId()), SIGN_OUT_TIMEOUT_MS) {
            pending = false
            clearWebsiteData()
            retireNativeCredentials(force = true)
            redirectTo = null
            clearProvider()
            closeAllPopups()
            goTo(HostedScreen.Welcome())
            // The sign-in page is loaded with no redirect, because redirectTo was just cleared.
            webView.loadUrl(policy.signInContextUrl(null))
        }
    }

    fun openAppLink(raw: String) {
        val url = policy.appLinkUrl(raw) ?: return
        val business = policy.chatAppLinkPath(raw)
        // During an adoption, links are queued rather than opened. A refused queue shows the
        // blocked-link notice.
        if (hostedMfaAdoptions.busy(policy.origin)) {
            if (business != null) {
                if (!hostedMfaAdoptions.queueBusiness(policy.origin, business)) notice = "This link can’t be opened from the app."
            } else if (!hostedMfaAdoptions.queueAuth(policy.origin, url)) notice = "This link can’t be opened from the app."
            return
        }
        if (business != null) {
            // A business link loads directly while the website is showing.
            if (screen == HostedScreen.Website) {
                webView.loadUrl(url)
                return
            }
            // Otherwise the path is remembered. The view starts fresh only when nothing usable is
            // loaded yet, and in every other case the path is applied after sign-in.
            redirectTo = business
            if (screen == HostedScreen.Starting || screen is HostedScreen.Offline) startFresh(url)
            return
        }
        if (!leaveMfa()) return
        mfaContinuationUrl = null
        // Auth links open in the Account screen unless the website is already showing.
        if (screen == HostedScreen.Website) webView.loadUrl(url) else showAccount("Northwind", url)
    }

    fun back() {
        if (hostedMfaAdoptions.busy(policy.origin)) {
            notice = "Signing you in…"
            return
        }
        // The newest popup closes first, before any screen handling.
        popups.lastOrNull()?.let {
            closePopup(it)
            return
        }
        when (screen) {
            is HostedScreen.Account -> closeAccount()
            is HostedScreen.Mfa, is HostedScreen.CheckEmail -> backToWelcome(null)
            HostedScreen.Website -> if (webView.canGoBack()) webView.goBack()
            else -> Unit
        }
    }

    /**
     * Removing the entry first means a second call, for example from onCloseWindow followed by
     * onRenderProcessGone, returns early. Destruction is posted so it runs outside the current
     * WebView callback.
     */
    fun closePopup(popup: HostedPopup) {
        if (!popups.remove(popup)) return
        val view = popup.webView
        view.stopLoading()
        mainHandler.post {
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
    }

    fun savedPath(): String? =
        hostedSavedPath(policy, screen == HostedScreen.Website, webView.url, redirectTo)

    fun onResume() {
        if (destroyed) return
        mfa?.resume()
        webView.onResume()
        popups.forEach { it.webView.onResume() }
        capabilities.resume()
        downloads.resume()
    }

    /**
     * Flushing makes cookie changes persistent even if the process is killed while in the
     * background.
     */
    fun onPause() {
        if (destroyed) return
        CookieManager.getInstance().flush()
        // Pages keep running while a call is in progress so its audio is not cut off.
        if (!callLikelyActive()) {
            webView.onPause()
            popups.forEach { it.webView.onPause() }
        }
    }

    fun onStop() {
        if (destroyed) return
        mfa?.pause()
        capabilities.stop()
    }

    /**
     * destroyed is set first, so callbacks that arrive during teardown return early. Pending auth
     * waits are dropped without calling onResult. Listeners and scripts are removed before the
     * WebView itself is destroyed.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        hostedMfaAdoptions.unregisterNavigation(policy.origin, this)
        mfa?.destroy()
        mfaClient?.close()
        startTimeout?.cancel()
        revealJob?.cancel()
        authWaits.values.forEach { it.timeout?.cancel() }
        authWaits.clear()
        scope.cancel()
        closeAllPopups()
        capabilities.dispose()
        downloads.dispose()
        scripts.forEach { runCatching { it.remove() } }
        scripts.clear()
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            runCatching { WebViewCompat.removeWebMessageListener(webView, "fsNativeAuth") }
            runCatching { WebViewCompat.removeWebMessageListener(webView, "fsNativeDownload") }
        }
        CookieManager.getInstance().flush()
        webView.stopLoading()
        webView.webChromeClient = null
        webView.setDownloadListener(null)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    /**
     * Third-party cookies are refused in the main view, and openPopup does the same for each
     * popup.
     */
    private fun configureMain() {
        capabilities.attach(webView)
        val settings = webView.settings
        applySettings(settings, popup = false)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        installBridges()
        webView.webViewClient = MainClient()
        webView.webChromeClient = MainChrome()
        webView.setDownloadListener { url, _, disposition, mime, _ ->
            onDownload(url, disposition, mime)
        }
    }

    /**
     * Main and popup views share this hardening. Only the main view can open windows (through
     * onCreateWindow and openPopup) and play media without a gesture.
     */
    private fun applySettings(settings: WebSettings, popup: Boolean) {
        configureHostedUserAgent(settings, activity, false)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // HTTP subresources are never loaded into HTTPS pages.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true
        // Geolocation is also refused in both chrome clients.
        settings.setGeolocationEnabled(false)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = popup
        settings.javaScriptCanOpenWindowsAutomatically = !popup
        settings.setSupportMultipleWindows(!popup)
    }

    /**
     * Both features are required. Listeners and scripts are limited to policy.origin, so pages
     * from any other origin get neither bridge. Any exception turns off native sign-in.
     */
    private fun installBridges() {
        if (
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            nativeSignInAvailable = false
            return
        }
        val origins = setOf(policy.origin)
        runCatching {
            WebViewCompat.addWebMessageListener(
                webView,
                "fsNativeAuth",
                origins,
            ) { _, message, source, isMainFrame, proxy ->
                onAuthMessage(message, source, isMainFrame, proxy)
            }
            WebViewCompat.addWebMessageListener(
                webView,
                "fsNativeDownload",
                origins,
            ) { _, message, source, isMainFrame, proxy ->
                onDownloadMessage(message, source, isMainFrame, proxy)
            }
            scripts += WebViewCompat.addDocumentStartJavaScript(
                webView,
                asset("hosted/auth-bridge.js"),
                origins,
            )
            scripts += WebViewCompat.addDocumentStartJavaScript(
                webView,
                asset("hosted/download-bridge.js"),
                origins,
            )
        }.onFailure { nativeSignInAvailable = false }
    }

    /**
     * Reads the whole asset as UTF-8 on the calling thread. A missing asset throws, which is
     * caught by the runCatching in installBridges.
     */
    private fun asset(path: String): String =
        activity.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * Every screen change except a move to Mfa makes the MFA flow leave. websiteShowing is updated
     * here for the background interceptor.
     */
    private fun goTo(next: HostedScreen) {
        if (destroyed) return
        if (next !is HostedScreen.Mfa) mfa?.leave()
        screen = next
        websiteShowing = next == HostedScreen.Website
    }

    /**
     * The screen is set to Starting before the load, so commit callbacks see Starting and can
     * reveal or redirect.
     */
    private fun startFresh(url: String) {
        goTo(HostedScreen.Starting)
        armStartTimeout()
        webView.loadUrl(url)
    }

    /**
     * Replaces any earlier timer. It acts only if the screen is still Starting, so a page that
     * reached Website within 30 s is left alone.
     */
    private fun armStartTimeout() {
        startTimeout?.cancel()
        startTimeout = scope.launch {
            delay(START_TIMEOUT_MS)
            if (screen == HostedScreen.Starting) {
                goTo(HostedScreen.Offline("We couldn’t reach northwind.example. Check your connection and try again."))
            }
        }
    }

    private fun showAccount(title: String, url: String) {
        if (destroyed || !leaveMfa()) return
        mfaContinuationUrl = null
        goTo(HostedScreen.Account(title))
        webView.loadUrl(url)
    }

    /**
     * Refuses while other auth requests are outstanding or an adoption is busy, and falls back to
     * Welcome with a retry message.
     */
    private fun showMfa(challenge: String, device: DeviceMfa?, message: String? = null) {
        if (authWaits.isNotEmpty() || hostedMfaAdoptions.busy(policy.origin)) {
            goTo(HostedScreen.Welcome("We couldn’t sign you in just now. Try again in a moment."))
            return
        }
        // Popups and any provider flow are ended before the native code screen starts.
        closeAllPopups()
        clearProvider()
        goTo(HostedScreen.Mfa(challenge, device, message))
        nativeMfa().start(challenge, device?.requestId)
    }

    /**
     * The flow is built once and cached. HTTP callbacks are posted to the main looper. The
     * scheduler returns a handle that removes its runnable.
     */
    private fun nativeMfa(): HostedMfaFlow {
        mfa?.let { return it }
        val http =
            HostedMfaHttpClient(
                policy.origin,
                clientApp,
                webView.settings.userAgentString,
                { mainHandler.post(it) },
            )
        mfaClient = http
        return HostedMfaFlow(
            policy.origin,
            SystemClock::elapsedRealtime,
            http,
            { delay, work ->
                val runnable = Runnable(work)
                mainHandler.postDelayed(runnable, delay)
                HostedMfaCancel { mainHandler.removeCallbacks(runnable) }
            },
            { receipt, writable -> adoptHostedMfaReceipt(receipt, policy.origin, writable) },
            ::mfaChanged,
            {
                // Saved before completeSignIn clears redirectTo, so retry can resume to the same
                // destination.
                mfaContinuationUrl = policy.afterSignInUrl(redirectTo, it)
                completeSignIn(it)
            },
        ).also { mfa = it }
    }

    /**
     * pending is true only in SENDING or ADOPTING. The adoption notice is matched by its text, so
     * leaving ADOPTING clears that notice but keeps any other. For example, ADOPTING to CODE
     * clears the notice, sets pending to false, and updates the MFA screen.
     */
    private fun mfaChanged(state: HostedMfaState) {
        if (destroyed) return
        if (state.phase != HostedMfaPhase.ADOPTING && notice == "Signing you in…") notice = null
        pending = state.phase in setOf(HostedMfaPhase.SENDING, HostedMfaPhase.ADOPTING)
        when (state.phase) {
            HostedMfaPhase.ADOPTING -> notice = "Signing you in…"
            HostedMfaPhase.UNCERTAIN -> goTo(HostedScreen.Welcome(state.message ?: "We couldn’t sign you in just now. Try again in a moment."))
            HostedMfaPhase.EXPIRED -> goTo(HostedScreen.Welcome("This sign-in step expired. Start again."))
            HostedMfaPhase.CONSUMED -> notice = null
            HostedMfaPhase.CODE -> (screen as? HostedScreen.Mfa)?.let {
                // Dropping device switches the screen from device approval to code entry.
                goTo(it.copy(message = state.message, device = null))
            }
            else -> Unit
        }
    }

    /**
     * Returns false and shows a notice while an adoption is busy. Callers must stop when it
     * returns false.
     */
    private fun leaveMfa(): Boolean {
        if (hostedMfaAdoptions.busy(policy.origin)) {
            notice = "Signing you in…"
            return false
        }
        mfa?.leave()
        return true
    }

    /**
     * The final URL combines the saved redirect with the server's destination. Clearing history
     * and expecting a session make the next load either enter the website or report a failed
     * sign-in.
     */
    private fun completeSignIn(destination: String?) {
        val safe = policy.afterSignInUrl(redirectTo, destination)
        redirectTo = null
        clearHistoryOnCommit = true
        expectingSession = true
        startFresh(safe)
    }

    /**
     * When an MFA screen is passed in, a failed probe returns to that screen with a message
     * instead of going to Welcome. Any 2xx status counts as signed in.
     */
    private fun recoverLostSignIn(mfa: HostedScreen.Mfa? = null) {
        sendAuth(sessionProbeRequest(newId()), PROBE_TIMEOUT_MS) { result ->
            when {
                result?.status in 200..299 -> completeSignIn(null)
                mfa != null -> goTo(
                    mfa.copy(
                        message =
                            "We couldn’t reach northwind.example. Check your connection and try again.",
                    )
                )
                else ->
                    goTo(
                        HostedScreen.Welcome(
                            "We couldn’t reach northwind.example. Check your connection and try again.",
                        )
                    )
            }
        }
    }

    /**
     * From Account, a pending redirect is loaded first through another Starting phase, so the user
     * lands on that path and not on the page that merely proved the session.
     */
    private fun enterWebsite(url: String?) {
        mfaContinuationUrl = null
        if (screen is HostedScreen.Account) redirectTo?.let {
            val safe = policy.afterSignInUrl(it, null)
            redirectTo = null
            startFresh(safe)
            return
        }
        redirectTo = null
        startTimeout?.cancel()
        revealJob?.cancel()
        expectingSession = false
        goTo(HostedScreen.Website)
        // Stored native credentials are retired the first time a page that needs a session is
        // entered.
        if (policy.requiresSession(url)) retireNativeCredentials(force = false)
    }

    // Shows the website once the page looks ready, or after READY_WAIT_MS at the latest.
    private fun scheduleReveal(url: String) {
        // A repeat call for the same URL keeps the running poll instead of restarting its 4 s
        // window.
        if (revealJob?.isActive == true && revealUrl == url) return
        revealJob?.cancel()
        revealUrl = url
        revealJob =
            scope.launch {
                // The first check comes after 120 ms, then roughly every 120 ms until 4000 ms
                // pass, which is about 33 checks at most.
                val deadline = SystemClock.elapsedRealtime() + READY_WAIT_MS
                delay(READY_POLL_MS)
                while (startingOnSite() && SystemClock.elapsedRealtime() < deadline) {
                    if (pageReady()) break
                    delay(READY_POLL_MS)
                }
                // The website is revealed even if it is not ready yet, but only while the screen
                // is still Starting on a same-origin page.
                if (startingOnSite()) enterWebsite(webView.url)
            }
    }

    private fun startingOnSite(): Boolean {
        if (destroyed || screen != HostedScreen.Starting) return false
        val url = webView.url ?: return false
        return policy.isSameOrigin(url) && !policy.isSignedOutRoute(url)
    }

    // True once no visible skeleton or busy element is left on the page.
    private suspend fun pageReady(): Boolean =
        suspendCancellableCoroutine { continuation ->
            runCatching {
                // evaluateJavascript returns the result JSON-encoded, so a boolean true arrives as
                // the text "true". Matching elements count only if they are taller than 4 px and
                // overlap the viewport.
                webView.evaluateJavascript("(function(){if(document.readyState==='loading'||!document.body)return false;var h=window.innerHeight||0,n=document.querySelectorAll('[class*=\"keleton\" i],[aria-busy=\"true\"]');for(var i=0;i<n.length;i++){var r=n[i].getBoundingClientRect();if(r.height>4&&r.bottom>0&&r.top<h)return false;}return true;})()") {
                    if (continuation.isActive)
                        continuation.resume(it == "true")
                }
            }
                .onFailure { if (continuation.isActive) continuation.resume(true) }
    }

    /**
     * Keeps the signed-out page's return path so the next sign-in comes back to it.
     */
    private fun signedOut(returnPath: String?) {
        redirectTo = returnPath
        clearProvider()
        closeAllPopups()
        goTo(HostedScreen.Welcome())
    }

    /**
     * The new job joins the previous store job, so deletion always runs after retainOnlyOrigin.
     * Sign-out forces it even after an earlier retirement.
     */
    private fun retireNativeCredentials(force: Boolean) {
        if (nativeRetired && !force) return
        nativeRetired = true
        val previous = storeJob
        storeJob =
            scope.launch(Dispatchers.IO) { retireNativeCredentials(previous, this@HostedWebHost) }
    }

    /**
     * Cookies and web storage are cleared for every origin in the app's WebView profile, and
     * clearCache(true) also removes disk-cached files.
     */
    private fun clearWebsiteData() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        @Suppress("DEPRECATION")
        webView.clearFormData()
        webView.clearHistory()
    }

    /**
     * Called from both onPageStarted and doUpdateVisitedHistory, so it also sees same-document
     * navigations and can run twice for one URL. Each branch copes with that. The branches map
     * (screen, URL kind) to the next screen.
     */
    private fun mainFrameCommitted(url: String?) {
        if (destroyed || url == null) return
        if (hostedMfaAdoptions.busy(policy.origin)) return
        // A provider flow ends once a non-provider page of the site commits.
        if (activeProvider != null && policy.isSameOrigin(url) && !policy.isProviderPath(url)) clearProvider()
        if (policy.isSameOrigin(url)) signInContextRequested = false
        when (screen) {
            // A plain signed-out route while browsing means the session ended.
            HostedScreen.Website -> if (policy.isPlainSignedOutRoute(url)) {
                signedOut(policy.signedOutReturnPath(url))
            }
            is HostedScreen.Account -> if (policy.requiresSession(url)) enterWebsite(url)
            HostedScreen.Starting -> when {
                // Landing signed out during startup goes to Welcome. After a completed sign-in
                // that landing is shown as a failure.
                policy.isSignedOutRoute(url) -> {
                    startTimeout?.cancel()
                    revealJob?.cancel()
                    redirectTo = policy.signedOutReturnPath(url) ?: redirectTo
                    goTo(HostedScreen.Welcome(if (expectingSession) "We couldn’t sign you in just now. Try again in a moment." else null))
                    expectingSession = false
                }
                policy.isSameOrigin(url) -> scheduleReveal(url)
            }
            is HostedScreen.Welcome, is HostedScreen.Mfa, is HostedScreen.CheckEmail ->
                if (policy.requiresSession(url)) {
                    goTo(HostedScreen.Starting)
                    armStartTimeout()
                    scheduleReveal(url)
                }
            is HostedScreen.Offline -> Unit
        }
    }

    /**
     * Painting and finishing can start a reveal that commit did not, for example when commit came
     * before the URL was known.
     */
    private fun mainFramePainted(url: String?) {
        if (destroyed || url == null) return
        if (screen == HostedScreen.Starting && policy.isSameOrigin(url) && !policy.isSignedOutRoute(url))
            scheduleReveal(url)
    }

    /**
     * Only screens that show web content go Offline. Native screens keep their state on load
     * errors.
     */
    private fun mainFrameFailed() {
        if (screen != HostedScreen.Starting && screen != HostedScreen.Website && screen !is HostedScreen.Account)
            return
        startTimeout?.cancel()
        goTo(HostedScreen.Offline("We couldn’t reach northwind.example. Check your connection and try again."))
    }

    /**
     * Expires lazily. A flow begun at realtime 0 lasts until 900000 ms, and the first read after
     * that clears it.
     */
    private fun currentProvider(): HostedProvider? {
        val provider = activeProvider ?: return null
        if (SystemClock.elapsedRealtime() > providerDeadline) {
            clearProvider()
            return null
        }
        return provider
    }

    private fun beginProvider(provider: HostedProvider) {
        providerDeadline = SystemClock.elapsedRealtime() + PROVIDER_FLOW_MS
        activeProvider = provider
    }

    private fun clearProvider() {
        activeProvider = null
    }

    /**
     * Returning true cancels the WebView's own load. Every navigation is cancelled while an
     * adoption is busy. A hosted URL that starts a provider begins that provider's flow.
     */
    private fun handleMainNavigation(url: String, method: String): Boolean {
        if (hostedMfaAdoptions.busy(policy.origin)) return true
        when (
            val destination =
                policy.mainFrameDestination(
                    url,
                    method,
                    currentProvider(),
                    screen == HostedScreen.Website,
                )
        ) {
            HostedWebPolicy.Destination.HOSTED -> {
                policy.providerStart(url)?.let(::beginProvider)
                return false
            }
            HostedWebPolicy.Destination.PROVIDER -> return false
            HostedWebPolicy.Destination.SIGNED_OUT -> {
                signedOut(policy.signedOutReturnPath(url))
                return false
            }
            else -> {
                perform(destination, url, popup = null)
                return true
            }
        }
    }

    private fun perform(destination: HostedWebPolicy.Destination, url: String, popup: HostedPopup?) {
        when (destination) {
            HostedWebPolicy.Destination.GOOGLE_UNAVAILABLE -> {
                // Popups, and website pages whose URL is not a provider start, get the connections
                // message. Sign-in screens get the sign-in message.
                notice =
                    if (screen is HostedScreen.Website && policy.providerStart(url) == null || popup != null) {
                        "Google connections aren’t available inside the app yet. Connect Gmail, Google Calendar or Google Drive from northwind.example in a browser."
                    } else {
                        "Google sign-in doesn’t work inside the app yet. Use email, or open northwind.example in your browser to continue with Google."
                    }
                // Only the main view is reloaded, and only when it is on a signed-out route.
                if (popup == null && policy.isSignedOutRoute(webView.url)) webView.reload()
            }
            HostedWebPolicy.Destination.EXTERNAL -> openExternal(url)
            HostedWebPolicy.Destination.MAIL,
            HostedWebPolicy.Destination.SMS ->
                openIntent(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
            HostedWebPolicy.Destination.DIALER ->
                openIntent(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            // Signed downloads are saved with no disposition or MIME type.
            HostedWebPolicy.Destination.SIGNED_DOWNLOAD ->
                downloads.storage(url, null, null)
            HostedWebPolicy.Destination.BLOCKED ->
                notice = "This link can’t be opened from the app."
            HostedWebPolicy.Destination.HOSTED,
            HostedWebPolicy.Destination.PROVIDER,
            HostedWebPolicy.Destination.SIGNED_OUT -> Unit
        }
        // A popup that never showed a hosted page is closed once its URL has been handed off.
        if (popup != null && !popup.shown) closePopup(popup)
    }

    /**
     * Tries a Custom Tab first. Any RuntimeException, including a missing browser, falls back to a
     * plain VIEW intent.
     */
    private fun openExternal(url: String) {
        val uri = Uri.parse(url)
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, uri)
        } catch (e: RuntimeException) {
            openIntent(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun openIntent(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            notice = "No app on this device can open this link."
        } catch (e: SecurityException) {
            notice = "No app on this device can open this link."
        }
    }

    /**
     * A communication-mode audio session is taken as a call in progress. A failure counts as no
     * call.
     */
    private fun callLikelyActive(): Boolean =
        runCatching {
            activity.getSystemService(AudioManager::class.java)?.mode == AudioManager.MODE_IN_COMMUNICATION
        }.getOrDefault(false)

    /**
     * Refuses during MFA, after destroy, at the popup cap, or when the opener is not same-origin.
     * Returning false tells WebView that no window was made. The new view must be handed over
     * through the transport and sendToTarget.
     */
    private fun openPopup(opener: WebView, resultMsg: Message): Boolean {
        if (screen is HostedScreen.Mfa || hostedMfaAdoptions.busy(policy.origin)) return false
        if (destroyed || popups.size >= MAX_POPUPS || !policy.isSameOrigin(opener.url)) return false
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val popupWebView = WebView(activity).fillingItsSlot()
        val popup = HostedPopup(popupWebView)
        applySettings(popupWebView.settings, popup = true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(popupWebView, false)
        popupWebView.webViewClient = PopupClient(popup)
        popupWebView.webChromeClient = PopupChrome(popup)
        popupWebView.setDownloadListener { url, _, disposition, mime, _ ->
            onDownload(url, disposition, mime)
            if (!popup.shown) closePopup(popup)
        }
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        popups += popup
        return true
    }

    private fun closeAllPopups() {
        // Iterates over a copy because closePopup removes entries.
        popups.toList().forEach(::closePopup)
    }

    /**
     * Hosted and provider URLs stay in the popup. Everything else is performed and cancelled.
     */
    private fun popupNavigation(popup: HostedPopup, url: String, method: String): Boolean =
        when (val destination = policy.popupDestination(url, method)) {
            HostedWebPolicy.Destination.HOSTED,
            HostedWebPolicy.Destination.PROVIDER -> false
            else -> {
                perform(destination, url, popup)
                true
            }
        }

    /**
     * Accepts only main-frame messages from the exact origin. Ready stores the reply proxy, resets
     * the load count and posts the queued requests.
     */
    private fun onAuthMessage(
        message: WebMessageCompat,
        source: Uri,
        isMainFrame: Boolean,
        proxy: JavaScriptReplyProxy,
    ) {
        if (destroyed || !isMainFrame || !policy.isOrigin(source.toString())) return
        when (val parsed = parseHostedAuthMessage(message.data)) {
            is HostedAuthMessage.Ready -> {
                authProxy = proxy
                authReadyHref = parsed.href
                signInContextLoads = 0
                flushAuth()
            }
            is HostedAuthMessage.Result -> settleAuth(parsed.result.id, parsed.result)
            null -> Unit
        }
    }

    /**
     * The wait is registered before posting, so a fast reply finds it. On timeout it is removed
     * and onResult gets null. A credential-carrying request that cannot be posted yet triggers a
     * sign-in page load, and flushAuth posts it after Ready.
     */
    private fun sendAuth(
        request: HostedAuthRequest,
        timeoutMillis: Long,
        onResult: (HostedAuthResult?) -> Unit,
    ) {
        if (destroyed) return
        val wait =
            AuthWait(
                request = request,
                payload = request.toJson(clientApp),
                onResult = onResult,
            )
        authWaits[request.id] = wait
        wait.timeout =
            scope.launch {
                delay(timeoutMillis)
                authWaits.remove(request.id)?.let {
                    // When the last wait goes, the load budget resets for the next attempt.
                    if (authWaits.isEmpty()) signInContextLoads = 0
                    if (!destroyed) it.onResult(null)
                }
            }
        if (!post(wait) && request.carriesCredentials) ensureSignInDocument(false)
    }

    private fun post(wait: AuthWait): Boolean {
        if (wait.posted) return true
        val proxy = authProxy ?: return false
        if (
            wait.request.carriesCredentials &&
                (!policy.isSignedOutRoute(webView.url) ||
                    !sameDocumentPath(authReadyHref, webView.url))
        )
            return false
        return runCatching { proxy.postMessage(wait.payload) }
            .onSuccess { wait.posted = true }
            .isSuccess
    }

    /**
     * Retries every unposted wait and requests the sign-in page for credential-carrying ones that
     * still cannot go.
     */
    private fun flushAuth() {
        authWaits.values.toList().forEach { wait ->
            if (!post(wait) && wait.request.carriesCredentials) ensureSignInDocument(false)
        }
    }

    /**
     * Replies for unknown or timed-out ids are ignored. Removal before onResult keeps each
     * callback single-shot.
     */
    private fun settleAuth(id: String, result: HostedAuthResult) {
        authWaits.remove(id)?.let {
            it.timeout?.cancel()
            if (authWaits.isEmpty()) signInContextLoads = 0
            if (!destroyed) it.onResult(result)
        }
    }

    /**
     * A load is needed when forced, when the view is off a signed-out route, or when the page is
     * idle without a ready bridge for the current path. Non-forced loads stop after two.
     */
    private fun ensureSignInDocument(force: Boolean) {
        if (destroyed) return
        if (signInContextRequested && !force) return
        val current = webView.url
        val needsLoad =
            force ||
                !policy.isSignedOutRoute(current) ||
                !mainLoading &&
                    (authProxy == null || !sameDocumentPath(authReadyHref, current))
        if (!needsLoad || !force && signInContextLoads >= MAX_SIGN_IN_CONTEXT_LOADS) return
        signInContextLoads++
        signInContextRequested = true
        webView.loadUrl(policy.signInContextUrl(redirectTo))
    }

    /**
     * The query and fragment are ignored. A null or unparseable URL never matches.
     */
    private fun sameDocumentPath(a: String?, b: String?): Boolean {
        val left = a?.let { runCatching { URI(it) }.getOrNull() } ?: return false
        val right = b?.let { runCatching { URI(it) }.getOrNull() } ?: return false
        return left.scheme == right.scheme &&
            left.host.equals(right.host, ignoreCase = true) &&
            left.rawPath == right.rawPath
    }

    /**
     * Ready stores the proxy and delivers a queued page download. Every other envelope goes to the
     * saver.
     */
    private fun onDownloadMessage(
        message: WebMessageCompat,
        source: Uri,
        isMainFrame: Boolean,
        proxy: JavaScriptReplyProxy,
    ) {
        if (destroyed || !isMainFrame || !policy.isOrigin(source.toString())) return
        val envelope = parseHostedDownloadMessage(message.data) ?: return
        if (envelope is HostedDownloadMessage.Ready) {
            downloadProxy = proxy
            pendingPageDownload?.let {
                pendingPageDownload = null
                runCatching { proxy.postMessage(it) }
            }
        } else {
            downloads.accept(envelope)
        }
    }

    /**
     * Storage URLs are saved directly, denied ones get a notice, and page-routed ones are sent to
     * the page through the download bridge.
     */
    private fun onDownload(url: String, contentDisposition: String?, mimeType: String?) {
        if (destroyed) return
        when (policy.downloadRoute(url)) {
            HostedWebPolicy.DownloadRoute.STORAGE ->
                downloads.storage(url, contentDisposition, mimeType)
            HostedWebPolicy.DownloadRoute.DENIED ->
                notice =
                    "This download can’t be saved from the app. Open the website in a browser to download it."
            HostedWebPolicy.DownloadRoute.PAGE -> {
                // A file name is guessed only from a non-blank Content-Disposition. Otherwise it
                // is empty.
                val name =
                    contentDisposition
                        ?.takeIf { it.isNotBlank() }
                        ?.let { URLUtil.guessFileName(url, it, mimeType) }
                        .orEmpty()
                // The id is "n" plus the first 24 of the 32 hex characters from newId.
                val request = pageDownloadRequest("n${newId().take(24)}", url, name)
                val posted = downloadProxy?.let { proxy -> runCatching { proxy.postMessage(request) } }
                // If there is no proxy yet or the post fails, the request waits for the next
                // Ready.
                if (posted == null || posted.isFailure) pendingPageDownload = request
            }
        }
    }

    /**
     * A random UUID without dashes, which is 32 lowercase hex characters.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * An empty 403 response, so nothing from a blocked main-frame request is rendered.
     */
    private fun blockedResponse(): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream(byteArrayOf()),
        )

    private fun stopUnsupportedGuardedPasswordStep(): Boolean = false

    /**
     * The payload is serialized once at send time, so re-posts reuse the same text.
     */
    private class AuthWait(
        val request: HostedAuthRequest,
        val payload: String,
        val onResult: (HostedAuthResult?) -> Unit,
    ) {
        var timeout: Job? = null
        var posted = false
    }

    private inner class MainClient : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            // Subresources pass through. Only main-frame requests are judged here.
            if (!request.isForMainFrame) return null
            // During an adoption, every main-frame request gets the empty 403.
            if (hostedMfaAdoptions.busy(policy.origin)) return blockedResponse()
            val url = request.url.toString()
            val method = request.method ?: "GET"
            // websiteShowing is read instead of screen because this runs on a WebView background
            // thread. This check also catches requests that shouldOverrideUrlLoading never sees,
            // such as form posts.
            val destination =
                policy.mainFrameDestination(
                    url,
                    method,
                    currentProvider(),
                    websiteShowing,
                )
            if (
                destination != HostedWebPolicy.Destination.HOSTED &&
                    destination != HostedWebPolicy.Destination.PROVIDER &&
                    destination != HostedWebPolicy.Destination.SIGNED_OUT
            ) {
                // GET and HEAD are replayed as actions on the UI thread. Other methods only get a
                // notice, because their body cannot be carried elsewhere.
                val safeMethod = method.equals("GET", true) || method.equals("HEAD", true)
                view.post {
                    if (!destroyed) {
                        if (safeMethod) perform(destination, url, null)
                        else
                            notice =
                                "This form can’t be sent from the app. Use the website in a browser for this step."
                    }
                }
                return blockedResponse()
            }
            return null
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            if (!request.isForMainFrame) return false
            return handleMainNavigation(request.url.toString(), request.method ?: "GET")
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            mainLoading = true
            capabilities.navigation(url, true)
            downloads.documentChanged()
            mainFrameCommitted(url)
        }

        /**
         * After sign-in, the first session page wipes earlier history. canGoBack is refreshed only
         * after that clear.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            capabilities.navigation(url, false)
            if (clearHistoryOnCommit && policy.requiresSession(url)) {
                clearHistoryOnCommit = false
                view.clearHistory()
            }
            canGoBack = view.canGoBack()
            mainFrameCommitted(url)
        }

        override fun onPageCommitVisible(view: WebView, url: String?) = mainFramePainted(url)

        /**
         * On native screens, credential-carrying requests that are still unposted get another
         * chance once a page finishes loading.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            mainLoading = false
            canGoBack = view.canGoBack()
            mainFramePainted(url)
            if (
                (screen is HostedScreen.Welcome ||
                    screen is HostedScreen.Mfa ||
                    screen is HostedScreen.CheckEmail) &&
                    authWaits.values.any { !it.posted && it.request.carriesCredentials }
            )
                flushAuth()
        }

        /**
         * Only main-frame errors stop loading and may show Offline.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            if (request.isForMainFrame) {
                mainLoading = false
                mainFrameFailed()
            }
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            // Every certificate error is refused. Only same-origin ones change the screen.
            handler.cancel()
            if (policy.isSameOrigin(error.url)) mainFrameFailed()
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            // Returning true keeps the app process alive. Recreating the activity builds a new
            // host and WebView.
            if (!destroyed) activity.recreate()
            return true
        }
    }

    private inner class MainChrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // Main-page permission requests go only to the microphone handler.
            capabilities.requestMicrophone(webView, request)
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            capabilities.microphoneCancelled(request)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean = capabilities.choose(webView, filePathCallback, fileChooserParams)

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean = openPopup(view, resultMsg)

        /**
         * Geolocation is denied without remembering the decision.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) =
            callback.invoke(origin, false, false)
    }

    private inner class PopupClient(private val popup: HostedPopup) : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            if (!request.isForMainFrame) return null
            val url = request.url.toString()
            val method = request.method ?: "GET"
            val destination = policy.popupDestination(url, method)
            if (
                destination != HostedWebPolicy.Destination.HOSTED &&
                    destination != HostedWebPolicy.Destination.PROVIDER
            ) {
                val safeMethod = method.equals("GET", true) || method.equals("HEAD", true)
                view.post {
                    // Skips the action if the popup closed before the post ran.
                    if (!destroyed && popup in popups) {
                        if (safeMethod) perform(destination, url, popup)
                        else
                            notice =
                                "This form can’t be sent from the app. Use the website in a browser for this step."
                    }
                }
                return blockedResponse()
            }
            return null
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            if (!request.isForMainFrame) return false
            return popupNavigation(popup, request.url.toString(), request.method ?: "GET")
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // about:blank is skipped because windows commonly start there.
            if (url == null || url == "about:blank") return
            when (val destination = policy.popupDestination(url, "GET")) {
                HostedWebPolicy.Destination.HOSTED,
                HostedWebPolicy.Destination.PROVIDER -> {
                    popup.shown = true
                    // The host serves as a provisional title until onReceivedTitle supplies one.
                    popup.title = runCatching { URI(url).host }.getOrNull().orEmpty()
                }
                else -> {
                    // Loading stops before the URL is handed off, and perform then closes a popup
                    // that was never shown.
                    view.stopLoading()
                    perform(destination, url, popup)
                }
            }
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) =
            handler.cancel()

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            // A crashed popup renderer closes only that popup. Returning true keeps the app alive.
            closePopup(popup)
            return true
        }
    }

    private inner class PopupChrome(private val popup: HostedPopup) : WebChromeClient() {
        override fun onCloseWindow(window: WebView) = closePopup(popup)

        /**
         * Popups cannot open further windows.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean = false

        override fun onPermissionRequest(request: PermissionRequest) = request.deny()

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Passing null tells WebView the chooser was cancelled, so the page's file input is
            // released.
            filePathCallback.onReceiveValue(null)
            notice = "Choose files from the main Northwind page."
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) =
            callback.invoke(origin, false, false)

        override fun onReceivedTitle(view: WebView, title: String?) {
            // Titles are cut to 80 characters.
            if (!title.isNullOrBlank()) popup.title = title.take(80)
        }
    }

    private companion object {
        const val PAGE_READY_SCRIPT =
            """(function(){if(document.readyState==='loading'||!document.body)return false;var h=window.innerHeight||0,n=document.querySelectorAll('[class*="keleton" i],[aria-busy="true"]');for(var i=0;i<n.length;i++){var r=n[i].getBoundingClientRect();if(r.height>4&&r.bottom>0&&r.top<h)return false;}return true;})()"""
        /**
         * Start and sign-in reply limit: 30 s.
         */
        const val START_TIMEOUT_MS = 30_000L
        const val SIGN_IN_TIMEOUT_MS = 30_000L
        const val PROBE_TIMEOUT_MS = 10_000L
        const val SIGN_OUT_TIMEOUT_MS = 6_000L
        /**
         * 15 minutes, which is 900000 ms.
         */
        const val PROVIDER_FLOW_MS = 15L * 60L * 1000L
        /**
         * The reveal waits at most 4 s and polls every 120 ms.
         */
        const val READY_WAIT_MS = 4_000L
        const val READY_POLL_MS = 120L
        const val MAX_POPUPS = 3
        /**
         * Caps non-forced sign-in page loads per round of auth waits.
         */
        const val MAX_SIGN_IN_CONTEXT_LOADS = 2
        const val HOSTED_LINK_TITLE = "Northwind"
        const val HOSTED_FORM_NOTICE =
            "This form can’t be sent from the app. Use the website in a browser for this step."
        const val HOSTED_BLOCKED_NOTICE = "This link can’t be opened from the app."
    }
}

// Gives a WebView match-parent layout params and returns the same view, so the call can be
// chained.
/** Sizes the WebView to fill its parent in both directions. */
internal fun WebView.fillingItsSlot(): WebView {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return this
}

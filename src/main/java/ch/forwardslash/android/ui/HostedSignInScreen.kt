/*
 * The native screens HostedApp lays over the hosted website: starting, the Welcome card with its
 * MFA and check-email steps, and offline. Every action goes to the HostedWebHost; the screens keep
 * only the password and the code being typed. Narrow windows stack the hero above the form, wide
 * ones set them side by side.
 */
package ch.forwardslash.android.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.HostedAuthCopy
import ch.forwardslash.android.auth.HostedProvider
import kotlinx.coroutines.delay

/**
 * Shows nothing but the busy submit copy, centred on white; it takes no host, so this screen
 * offers no action.
 */
@Composable
internal fun HostedStartingScreen() {
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Text(HostedAuthCopy.SUBMIT_BUSY, color = WelcomeInk.muted)
    }
}

/**
 * Shows the offline message with two actions, both passed straight to the host as method
 * references: retry, or sign out on this device.
 */
@Composable
internal fun HostedOfflineScreen(host: HostedWebHost, screen: HostedScreen.Offline) {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(screen.message, color = WelcomeInk.title)
        Button(onClick = host::retry) { Text("Try again") }
        TextButton(onClick = host::signOutOnThisDevice) { Text("Sign out on this device") }
    }
}

/**
 * The window width decides the layout: at 720 dp or more the hero and the panel share a row at
 * half width each and the status bar is hidden; below that, one scrolling column stacks them. For
 * example, a 600 dp phone gets the stacked layout and an 800 dp tablet gets the row.
 */
@Composable
internal fun HostedSignInScreen(host: HostedWebHost, screen: HostedScreen) {
    // Fixes the host into HostedSignInSteps so that HostedSignInPanelTrue and
    // HostedSignInPanelFalse receive only the screen and the width flag; the value each returns is
    // then called with the enclosing ColumnScope.
    val steps: @Composable (HostedScreen, Boolean) -> Unit = { step, wide -> HostedSignInSteps(host, step, wide) }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.White)) {
        // maxWidth is the constraint BoxWithConstraints gives, so the choice follows the space
        // this box receives, not the device orientation; exactly 720 dp counts as wide.
        val wide = maxWidth >= 720.dp
        WelcomeSystemBars(hideStatusBar = wide)
        if (wide) {
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                WelcomeSceneHero(wide = true, Modifier.weight(1f))
                val panel = HostedSignInPanelTrue(steps, screen)
                // In the wide row only the panel column scrolls, so the hero stays in place while
                // the form moves.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { panel(this) }
            }
        } else {
            val panel = HostedSignInPanelFalse(steps, screen)
            // Here the whole column scrolls, hero included; the padding comes after
            // verticalScroll, so it sits inside the scrolled content.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
                WelcomeSceneHero(wide = false, Modifier.fillMaxWidth())
                panel(this)
            }
        }
    }
}

/** The hero: the copy and the animated banner, leaning with the device through its scene. */
@Composable
private fun WelcomeSceneHero(wide: Boolean, modifier: Modifier) {
    // Context and view are read once here, because remember has no keys and does not rebuild the
    // scene when they change.
    val context = LocalContext.current
    val view = LocalView.current
    // Switching between wide and narrow calls this hero from another branch, so Compose remembers
    // and starts a fresh scene there.
    val scene = remember { WelcomeScene(context, view) }
    // Keyed on the scene alone, this starts it once; the disposable result from WideHeroDisposable
    // or StackedHeroDisposable is what runs when the hero leaves the composition.
    DisposableEffect(scene) {
        scene.start()
        if (wide) WideHeroDisposable(scene) else StackedHeroDisposable(scene)
    }
    Column(
        modifier.background(WelcomeInk.hero, RoundedCornerShape(24.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(WelcomeCopy.EYEBROW, color = WelcomeInk.heroText, fontSize = 11.sp, letterSpacing = 1.5.sp)
        Text(WelcomeCopy.HEADLINE, color = Color.White, fontSize = if (wide) 30.sp else 22.sp, fontWeight = FontWeight.SemiBold)
        Text("${WelcomeCopy.LINE} ${WelcomeCopy.LINE_2}", color = WelcomeInk.heroText)
        // The banner moves by the scene's lean times 1.5, with x mirrored: a lean of (4, 2) shifts
        // it by (-6, 3) pixels.
        WelcomeHero(Modifier.graphicsLayer {
            translationX = -scene.lean.x * 1.5f
            translationY = scene.lean.y * 1.5f
        })
        // The foot line appears only in the wide layout.
        if (wide) Text(WelcomeCopy.FOOT, color = WelcomeInk.heroFoot, fontSize = 12.sp)
    }
}

@Composable
private fun HostedSignInSteps(host: HostedWebHost, screen: HostedScreen, wide: Boolean) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The badge is compiled in only for builds whose BuildConfig.IS_DEV is true.
        if (BuildConfig.IS_DEV) Text(WelcomeCopy.DEV_BADGE, color = WelcomeInk.devText, fontSize = 12.sp)
        // An Mfa screen with a device gets the device title and one without gets the MFA title;
        // CheckEmail gets its own title; every other screen, Welcome included, falls back to the
        // welcome eyebrow and title.
        val (step, title) = when (screen) {
            is HostedScreen.Mfa -> WelcomeCopy.TWO_STEP to if (screen.device != null) HostedAuthCopy.DEVICE_TITLE else HostedAuthCopy.MFA_TITLE
            is HostedScreen.CheckEmail -> WelcomeCopy.EMAIL_STEP to HostedAuthCopy.CHECK_TITLE
            else -> WelcomeCopy.WELCOME_STEP to HostedAuthCopy.TITLE
        }
        Text(step, color = WelcomeInk.eyebrow, fontSize = 11.sp, letterSpacing = 1.5.sp)
        Text(title, color = WelcomeInk.title, fontSize = if (wide) 28.sp else 24.sp, fontWeight = FontWeight.SemiBold)
        // Screens other than the three named ones show only the eyebrow and title above, with no
        // body.
        when (screen) {
            is HostedScreen.Mfa -> MfaStep(host, screen)
            is HostedScreen.CheckEmail -> CheckEmailStep(host, screen)
            is HostedScreen.Welcome -> WelcomeStep(host, screen)
            else -> Unit
        }
    }
}

@Composable
private fun WelcomeStep(host: HostedWebHost, screen: HostedScreen.Welcome) {
    // The password lives only in this composable, so it is cleared whenever WelcomeStep leaves the
    // composition, for example on going to MFA and back; the email lives on the host and survives
    // that.
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var throttled by remember { mutableStateOf(false) }
    // The effect restarts whenever the host moves the retry time, which is read against
    // elapsedRealtime. With a retry time 3000 ms ahead, submit is blocked for 3 s; a time already
    // past unblocks at once. A new key cancels the old wait before its reset runs.
    LaunchedEffect(host.retryAtMillis) {
        val wait = host.retryAtMillis - SystemClock.elapsedRealtime()
        throttled = wait > 0
        if (wait > 0) delay(wait)
        throttled = false
    }
    Text(HostedAuthCopy.SUBTITLE, color = WelcomeInk.copy)
    val problem = screen.problem
    // The when is an expression over a nullable Kind, so each new Kind value needs a branch here;
    // a screen with no problem falls back to its own message, which may itself be null.
    val message = when (problem?.kind) {
        HostedProblem.Kind.NOT_FOUND -> HostedAuthCopy.accountNotFound(problem.email)
        HostedProblem.Kind.NO_PASSWORD -> HostedAuthCopy.passwordNotSet(problem.email)
        null -> screen.message
    }
    // The field checks' messages stand under their fields; any other message is a notice.
    val emailError = message == HostedAuthCopy.EMAIL_REQUIRED
    val passwordError = message == HostedAuthCopy.PASSWORD_REQUIRED
    // The match is exact string equality with the copy constants, so a check message with any
    // other text shows as a notice instead of under its field.
    if (message != null && !emailError && !passwordError) Notice(message)
    // Only a NO_PASSWORD problem offers the sign-in link, and the button stays off while the host
    // is pending.
    if (problem?.kind == HostedProblem.Kind.NO_PASSWORD) {
        OutlinedButton(onClick = host::sendSignInLink, enabled = !host.pending) { Text(HostedAuthCopy.SEND_SIGN_IN_LINK) }
    }
    HostedProvider.offered.forEach { provider ->
        OutlinedButton(onClick = { host.startProvider(provider) }, Modifier.fillMaxWidth()) { Text(HostedAuthCopy.provider(provider)) }
    }
    Text(HostedAuthCopy.OR_EMAIL, color = WelcomeInk.faint)
    // Without native sign-in, the email and password fields and their submit are replaced by one
    // button that opens the website sign-in.
    if (!host.nativeSignInAvailable) {
        Button(onClick = host::openWebsiteSignIn, Modifier.fillMaxWidth()) { Text(WelcomeCopy.WEBSITE_SIGN_IN) }
    } else {
        // Each keystroke is written back to host.draftEmail, which is also what submit sends.
        OutlinedTextField(
            host.draftEmail, { host.draftEmail = it }, Modifier.fillMaxWidth(),
            label = { Text(HostedAuthCopy.EMAIL) },
            placeholder = { Text(HostedAuthCopy.EMAIL_PLACEHOLDER) },
            isError = emailError,
            supportingText = if (emailError) ({ Text(HostedAuthCopy.EMAIL_REQUIRED) }) else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The visible Show or Hide label and the spoken description come from different copy sets,
        // and both follow showPassword.
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text(HostedAuthCopy.PASSWORD) },
            isError = passwordError,
            supportingText = if (passwordError) ({ Text(HostedAuthCopy.PASSWORD_REQUIRED) }) else null,
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                TextButton(
                    onClick = { showPassword = !showPassword },
                    Modifier.semantics { contentDescription = if (showPassword) WelcomeCopy.HIDE_PASSWORD else WelcomeCopy.SHOW_PASSWORD },
                ) { Text(if (showPassword) HostedAuthCopy.HIDE else HostedAuthCopy.SHOW) }
            },
        )
        TextButton(onClick = host::openForgotPassword) { Text(HostedAuthCopy.FORGOT_PASSWORD) }
        // Submit is off while a request is pending or while the retry wait above runs, and its
        // label turns busy while pending.
        Button(
            onClick = { host.signIn(host.draftEmail, password) },
            Modifier.fillMaxWidth(),
            enabled = !host.pending && !throttled,
        ) { Text(if (host.pending) HostedAuthCopy.SUBMIT_BUSY else HostedAuthCopy.SUBMIT) }
    }
    // Create account, the legal line and the Terms and Privacy links appear whether or not native
    // sign-in is available.
    OutlinedButton(onClick = host::openCreateAccount, Modifier.fillMaxWidth()) { Text(HostedAuthCopy.CREATE_ACCOUNT) }
    Text(HostedAuthCopy.LEGAL, color = WelcomeInk.muted, fontSize = 12.sp)
    Row {
        TextButton(onClick = host::openTerms) { Text(HostedAuthCopy.TERMS, color = WelcomeInk.legalLink) }
        TextButton(onClick = host::openPrivacy) { Text(HostedAuthCopy.PRIVACY, color = WelcomeInk.legalLink) }
    }
}

@Composable
private fun MfaStep(host: HostedWebHost, screen: HostedScreen.Mfa) {
    // A message is shown as a notice before either MFA variant.
    screen.message?.let { Notice(it) }
    val device = screen.device
    // With a device challenge the user types nothing: the match number is shown large and the host
    // waits; the text button switches to an authenticator code.
    if (device != null) {
        Text(HostedAuthCopy.DEVICE_SUBTITLE, color = WelcomeInk.copy)
        Text(
            device.matchNumber.toString(),
            Modifier.background(WelcomeInk.matchFill, RoundedCornerShape(12.dp)).padding(horizontal = 24.dp, vertical = 8.dp),
            color = WelcomeInk.title, fontSize = 40.sp, fontWeight = FontWeight.Bold,
        )
        Text(HostedAuthCopy.DEVICE_WAITING, color = WelcomeInk.muted)
        TextButton(onClick = host::useAuthenticatorCode) { Text(HostedAuthCopy.USE_TOTP) }
    } else {
        // Keyed on the challenge, the typed code survives recomposition but is cleared when a new
        // challenge arrives.
        var code by remember(screen.challenge) { mutableStateOf("") }
        Text(HostedAuthCopy.MFA_SUBTITLE, color = WelcomeInk.copy)
        OutlinedTextField(
            code, { code = it }, Modifier.fillMaxWidth(),
            label = { Text(HostedAuthCopy.MFA_TITLE) },
            placeholder = { Text(HostedAuthCopy.MFA_PLACEHOLDER) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The code is sent as typed; the button is off and shows busy copy while the host is
        // pending.
        Button(onClick = { host.submitMfaCode(code) }, Modifier.fillMaxWidth(), enabled = !host.pending) {
            Text(if (host.pending) HostedAuthCopy.MFA_BUSY else HostedAuthCopy.MFA_SUBMIT)
        }
    }
    // Both variants go back with a null argument.
    TextButton(onClick = { host.backToWelcome(null) }) { Text(HostedAuthCopy.BACK) }
}

@Composable
private fun CheckEmailStep(host: HostedWebHost, screen: HostedScreen.CheckEmail) {
    // The body copy is built from the address and whether the account is new.
    Text(HostedAuthCopy.checkBody(screen.email, screen.isNew), color = WelcomeInk.title)
    Text(HostedAuthCopy.CHECK_HINT, color = WelcomeInk.copy)
    // Up to three notices stack in a fixed order: link not sent, link resent, then any screen
    // message.
    if (!screen.sent) Notice(HostedAuthCopy.EMAIL_UNAVAILABLE)
    if (screen.resent) Notice(HostedAuthCopy.LINK_RESENT)
    screen.message?.let { Notice(it) }
    // Asking for a new link uses the same host call as the NO_PASSWORD button and is off while
    // pending.
    OutlinedButton(onClick = host::sendSignInLink, Modifier.fillMaxWidth(), enabled = !host.pending) { Text(HostedAuthCopy.SEND_NEW_LINK) }
    TextButton(onClick = { host.backToWelcome(null) }) { Text(HostedAuthCopy.BACK) }
}

/**
 * All the steps' notices share this filled, rounded, full-width box.
 */
@Composable
private fun Notice(message: String) {
    Text(
        message,
        Modifier.fillMaxWidth().background(WelcomeInk.noticeFill, RoundedCornerShape(10.dp)).padding(12.dp),
        color = WelcomeInk.noticeText,
    )
}

/*
 * Renders the sign-in and sign-up form in Compose and drives Supabase authentication from it.
 * LoginScreen keeps all form state in remembered variables. The segmented pill switches between
 * the two modes, which changes the hint text, shows the invite-code field and picks which email
 * auth call the primary button makes. Social buttons go through oauth, which, like email sign-up,
 * stores the invite code with PendingInvite before calling the provider. Every auth call runs in a
 * composition-bound coroutine scope and reports back only by setting the error, notice and loading
 * states, which recompose the form.
 */
package com.symedex.app.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.R
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.PreferencesMenu
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.components.SegmentedPill
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.prefs.UserPrefs
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBackground
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appText
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.success
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Facebook
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Single-screen form with no parameters; its only outputs are the Supabase auth calls and the
 * messages it shows.
 */
@Composable
fun LoginScreen() {
    // Read once per composition, so the click handlers and the coroutine below can use it too.
    val tr = com.symedex.app.ui.i18n.tr
    // Captured here because PendingInvite needs a Context, both in the email sign-up coroutine and
    // in oauth.
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Not cleared when switching back to sign-in, and the social buttons pass it in either mode,
    // so a code typed in sign-up mode is still saved by a later Google or Facebook tap.
    var inviteCode by remember { mutableStateOf("") }
    var isSignUp by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Error and notice are kept apart so failures show in the expense colour and the confirmation
    // hint shows in the success colour.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so pending auth coroutines are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(appBackground)) {
        // Sits over the top-end corner, outside the scrolling column, and is padded below the
        // status bar.
        Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
            PreferencesMenu()
        }
        // Scroll is applied before padding so the padding scrolls with the content; widthIn caps
        // the form at 400dp on wide screens while Alignment.Center keeps it centred.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 48.dp)
                .widthIn(max = 400.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_app_logo),
                contentDescription = tr.common.logoAlt,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)),
            )
            Text(tr.common.appName, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                if (isSignUp) tr.login.signUpHint else tr.login.signInHint,
                color = appTextMuted, fontSize = 14.sp, textAlign = TextAlign.Center,
            )

            // Sign in / Sign up segmented pill.
            SegmentedPill(
                options = listOf(false to tr.login.signIn, true to tr.login.signUp),
                selected = isSignUp,
                onSelect = { isSignUp = it; error = null },
            )

            // Social sign-in.
            OAuthButton(tr.login.continueGoogle, R.drawable.ic_google) {
                // Error reporting is passed as a lambda because oauth is not composable and cannot
                // write this state directly.
                oauth(context, scope, { error = it }, inviteCode, tr, Google)
            }
            OAuthButton(tr.login.continueFacebook, R.drawable.ic_facebook) {
                oauth(context, scope, { error = it }, inviteCode, tr, Facebook)
            }

            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(Modifier.weight(1f), color = appBorder)
                Text(tr.login.orEmail, Modifier.padding(horizontal = 12.dp), color = appTextMuted, fontSize = 12.sp)
                HorizontalDivider(Modifier.weight(1f), color = appBorder)
            }

            FormField(email, { email = it }, tr.login.email)
            // Used directly instead of FormField so the input can be masked with
            // PasswordVisualTransformation.
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(tr.login.password) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = appSurface, unfocusedContainerColor = appSurface,
                    focusedBorderColor = accent, unfocusedBorderColor = appBorder,
                ),
            )
            if (isSignUp) {
                // Input is uppercased, then cut to 8 characters; typing or pasting "abcdefghij"
                // stores "ABCDEFGH".
                FormField(inviteCode, { inviteCode = it.uppercase().take(8) }, tr.login.inviteCode)
            }

            // Only one of error or notice is normally set, since a new submit clears both and the
            // catch sets only error.
            error?.let { Text(it, color = expense, fontSize = 13.sp, textAlign = TextAlign.Center) }
            notice?.let { Text(it, color = success, fontSize = 13.sp, textAlign = TextAlign.Center) }

            // The loading label takes priority over the mode label, so the button reads pleaseWait
            // while a request is in flight in either mode.
            PrimaryAction(
                text = if (loading) tr.login.pleaseWait else if (isSignUp) tr.login.signUp else tr.login.signIn,
                enabled = !loading && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                onClick = {
                    if (email.isNotBlank() && password.isNotBlank()) {
                        // Clears stale messages before the request so an old error cannot appear
                        // next to a new result.
                        loading = true; error = null; notice = null
                        scope.launch {
                            try {
                                if (!isSignUp) {
                                    SupabaseModule.client.auth.signInWith(Email) {
                                        // Only the email is trimmed; the password is sent exactly
                                        // as typed, including spaces.
                                        this.email = email.trim(); this.password = password
                                    }
                                } else {
                                    // Saved first so that PendingInvite.code(context) below can
                                    // read it back into the sign-up metadata; "ref" is added only
                                    // when that call returns non-null.
                                    PendingInvite.save(context, inviteCode)
                                    SupabaseModule.client.auth.signUpWith(Email) {
                                        this.email = email.trim(); this.password = password
                                        this.data = buildJsonObject {
                                            // The user's current language is sent with the sign-up
                                            // data alongside the optional referral code.
                                            put("lang", UserPrefs.lang)
                                            PendingInvite.code(context)?.let { put("ref", it) }
                                        }
                                    }
                                    // A null session right after sign-up means the account still
                                    // needs email confirmation, so the form shows the check-email
                                    // notice and flips to sign-in mode; when a session exists,
                                    // nothing here changes.
                                    if (SupabaseModule.client.auth.currentSessionOrNull() == null) {
                                        notice = tr.login.checkEmail
                                        isSignUp = false
                                    }
                                }
                            } catch (e: Exception) {
                                // Shows the library's exception message when there is one and
                                // falls back to the translated authFailed text; finally resets
                                // loading on success and failure alike.
                                error = e.message ?: tr.login.authFailed
                            } finally { loading = false }
                        }
                    }
                },
            )

            if (isSignUp) {
                Text(tr.login.agreeNote, color = appTextMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            }

            // Read here in composable scope because CompositionLocals cannot be read inside the
            // non-composable onClick lambdas.
            val uriHandler = LocalUriHandler.current
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The link path includes UserPrefs.lang, read when the button is tapped, so the
                // page matches the currently chosen language.
                TextButton(onClick = { uriHandler.openUri("https://app.example/${UserPrefs.lang}/terms") }) {
                    Text(tr.login.terms, color = accent, fontSize = 12.sp)
                }
                TextButton(onClick = { uriHandler.openUri("https://app.example/${UserPrefs.lang}/privacy") }) {
                    Text(tr.login.privacy, color = accent, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Full-width outlined button with a 20dp icon before the label, used for each social provider.
 */
@Composable
private fun OAuthButton(text: String, icon: Int, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, appBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = appText, containerColor = appSurface),
    ) {
        // No content description, because the text beside the icon already labels the button.
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Starts an OAuth sign-in with the given provider and reports failure through setError. It does
 * not change loading, so the form stays enabled while the provider flow runs.
 */
private fun oauth(
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    setError: (String?) -> Unit,
    inviteCode: String,
    tr: com.symedex.app.ui.i18n.Strings,
    provider: io.github.jan.supabase.auth.providers.OAuthProvider,
) {
    // Clears any earlier error before the new attempt, as the email path does.
    setError(null)
    // Stores the invite code before the provider flow begins, matching the order used in email
    // sign-up.
    PendingInvite.save(context, inviteCode)
    // runCatching turns any failure into the generic translated oauthFailed text; unlike the email
    // path, the exception's own message is not shown.
    scope.launch {
        runCatching { SupabaseModule.client.auth.signInWith(provider) }
            .onFailure { setError(tr.login.oauthFailed) }
    }
}

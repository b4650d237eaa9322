package com.symedex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.AppShell
import com.symedex.app.ui.auth.LoginScreen
import com.symedex.app.ui.auth.PendingInvite
import com.symedex.app.ui.auth.PromoGate
import com.symedex.app.ui.i18n.LocalStrings
import com.symedex.app.ui.i18n.stringsFor
import com.symedex.app.ui.prefs.UserPrefs
import com.symedex.app.ui.theme.MoneyManagerTheme
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBackground
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.status.SessionStatus

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pick up an OAuth redirect if the app was just launched by it.
        SupabaseModule.client.handleDeeplinks(intent)
        // Default bar styles until the theme is known; the effect below overrides them once dark
        // is resolved.
        enableEdgeToEdge()
        setContent {
            // Resolve the effective theme: an explicit choice, anything else follows the OS.
            val theme = UserPrefs.theme
            val dark = when (theme) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            // Re-enable edge-to-edge whenever the theme flips, re-picking the system-bar icon
            // contrast for the active theme so status/nav icons stay visible.
            DisposableEffect(dark) {
                val barStyle = if (dark) {
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    // Both scrims transparent, so the bars stay see-through with dark icons.
                    SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
                // Nothing to undo: the next run for a new dark value replaces the bar styles.
                onDispose { }
            }
            MoneyManagerTheme(darkTheme = dark) {
                // Auth gate. Show the app only once Supabase confirms an active session;
                // otherwise fall through to the login screen. LoadingFromStorage / Initializing
                // show a spinner so we never flash the wrong screen on cold start.
                CompositionLocalProvider(LocalStrings provides stringsFor(UserPrefs.lang)) { AppRoot() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of intent see this redirect, not the one that
        // first launched the activity.
        setIntent(intent)
        // Complete the OAuth flow when running after our redirect re-opens the activity.
        SupabaseModule.client.handleDeeplinks(intent)
    }
}

@Composable
private fun AppRoot() {
    // Recomposes on every session status change, so signing out swaps straight back to
    // LoginScreen.
    val status by SupabaseModule.client.auth.sessionStatus.collectAsState()
    when (status) {
        is SessionStatus.Authenticated -> {
            val context = LocalContext.current
            // Pull this account's prefs in.
            LaunchedEffect(Unit) {
                UserPrefs.pullFromAccount(context)
                // Claim any pending invite now that we have a session. It is only marked
                // claimed on success, so a failed attempt is retried later.
                if (PendingInvite.shouldClaim(context)) {
                    // runCatching swallows the failure so a failed claim never crashes the app or
                    // blocks AppShell.
                    runCatching { PromotionsApi.claimReferral(PendingInvite.code(context)) }
                        .onSuccess { PendingInvite.markClaimed(context) }
                }
            }
            PromoGate { AppShell() }
        }
        is SessionStatus.NotAuthenticated -> LoginScreen()
        // LoadingFromStorage / Initializing — spinner instead of flashing login.
        else -> LoadingScreen()
    }
}

@Composable
private fun LoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(appBackground),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = accent)
    }
}

/*
 * Robolectric UI tests that drive the login screen through Compose test finders, then check the
 * session on SupabaseModule.client and rows in the auth tables read with Backend.query. Each test
 * signs out and launches the app through Backend before touching the UI, because the empty compose
 * rule starts no activity itself. The type and tapButton helpers wrap node lookup, scrolling and
 * input, so each test reads as a sequence of form steps.
 */
package com.symedex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sign up, sign in (and a wrong password) and Continue with Google, from the login screen. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * An empty rule attaches to whatever activity the test starts, here the one started by
     * Backend.launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The field is scrolled into view and cleared first, so any prefilled or earlier text never
     * mixes with the new input.
     */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    /** Taps the form's button: the last of the texts, after the Sign in / Sign up pill. */
    private fun tapButton(text: String) =
        compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()

    @Test
    fun signUpSendsLanguageAndInviteAndStartsSession() {
        Backend.signOut()
        Backend.launch()
        compose.waitForText("Continue with Google")
        // The first "Sign up" node is the mode switch; the form's own button is reached later
        // through tapButton, which picks the last match.
        compose.onAllNodesWithText("Sign up")[0].performClick()
        val email = Backend.newEmail("signup")
        type("Email", email)
        type("Password", Backend.PASSWORD)
        // The code is typed in lower case, and the metadata check below expects it stored
        // upper-cased.
        type("Invite code (optional)", "ab12cd34")
        tapButton("Sign up")

        // A session started: the app left the login screen for the promo gate (not granted).
        compose.waitForText("Support us with one share")
        assertEquals(email, SupabaseModule.client.auth.currentUserOrNull()?.email)
        // Each result row becomes a pair of the stored language and invite code.
        val meta = Backend.query(
            "select raw_user_meta_data->>'lang', raw_user_meta_data->>'ref' from auth.users where email = ?", email,
        ) { it.getString(1) to it.getString(2) }
        // Comparing whole lists also checks that exactly one user row matched the email.
        assertEquals(listOf("en" to "AB12CD34"), meta)
    }

    @Test
    fun signInShowsServerErrorThenSignsIn() {
        val email = Backend.signedInUser()
        Backend.signOut()
        Backend.launch()
        compose.waitForText("Continue with Google")
        type("Email", email)
        type("Password", "wrong-password")
        tapButton("Sign in")
        // A substring match lets the server's message carry extra text around the expected phrase.
        compose.waitForText("Invalid login credentials", substring = true)
        // A failed sign-in must leave no current user before the retry with the right password.
        assertNull(SupabaseModule.client.auth.currentUserOrNull())

        type("Password", Backend.PASSWORD)
        tapButton("Sign in")
        compose.waitForText("SAFE TO SPEND")
        assertEquals(email, SupabaseModule.client.auth.currentUserOrNull()?.email)
    }

    @Test
    fun continueWithGoogleOpensAuthorizePageAndRedirectSignsIn() {
        Backend.signOut()
        val scenario = Backend.launch()
        compose.waitForText("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()

        // The app opened the provider's authorize page.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        var opened: Intent? = null
        // Robolectric's shadow records activities the app starts, and this polls for up to ten
        // seconds until the browser intent appears.
        compose.waitUntil(10_000) { opened = shadowOf(app).nextStartedActivity; opened != null }
        val url = opened!!.data.toString()
        assertTrue(url, url.startsWith("${BuildConfig.SUPABASE_URL}/auth/v1/authorize?") && "provider=google" in url)

        // The stand-in provider redirects back to the app's deep link, which MainActivity receives.
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the first response can be read and
        // checked.
        conn.instanceFollowRedirects = false
        val location = conn.getHeaderField("Location")
        conn.disconnect()
        assertTrue(location, location.startsWith("com.symedex.app://login-callback"))
        // The deep link is handed to the running activity as a new intent, the way a browser
        // redirect would reach it.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        }

        compose.waitForText("Support us with one share")
        val user = SupabaseModule.client.auth.currentUserOrNull()!!
        assertEquals("google.user@example.com", user.email)
        // The id is cast to uuid in SQL, and the provider list is printed as the assertion message
        // if google is missing.
        val providers = Backend.query("select provider from auth.identities where user_id = ?::uuid", user.id) { it.getString(1) }
        assertTrue(providers.toString(), "google" in providers)
    }
}

/*
 * Launches the app as a signed-in user, opens the Settings tab and checks its rows: the profile
 * card, language and theme choices saved both locally and in the user's auth metadata, the
 * notification prompt, rewards, identity linking, setting a password, and rows that start outside
 * intents. Intents the app starts are taken one at a time from Robolectric's shadow application
 * through started, and Backend.query reads the database to confirm server-side effects. The last
 * test renders RewardsGroup alone in a bare ComponentActivity for each access state.
 */
package com.symedex.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.symedex.app.data.remote.AccessReferrals
import com.symedex.app.data.remote.AccessShare
import com.symedex.app.data.remote.AccessSummary
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.prefs.UserPrefs
import com.symedex.app.ui.screens.RewardsGroup
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Settings tab, run from MainActivity as a granted user. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun openSettings(): ActivityScenario<MainActivity> {
        val scenario = Backend.launch()
        compose.waitForText("SAFE TO SPEND")
        // The tab is matched by role and content description, so other nodes carrying the word
        // Settings do not match.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasContentDescription("Settings")).performClick()
        compose.waitForText("Preferences")
        return scenario
    }

    private fun tap(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring)
        // performScrollTo throws for nodes outside a scrollable container; runCatching drops that
        // error, so tap works for both kinds of node.
        compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The next intent the app started (waits for it). */
    private fun started(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call consumes one intent;
        // polling allows for intents started asynchronously.
        compose.waitUntil(20_000) { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * ->> returns the metadata key as text, or null if the key is absent.
     */
    private fun meta(email: String, key: String) =
        Backend.query("select raw_user_meta_data->>? from auth.users where email = ?", key, email) { it.getString(1) }.single()

    @Test
    fun profileCardShowsNameEmailProviderAndInitial() {
        val email = Backend.signedInUser()
        // jsonb || merges full_name into the existing metadata and keeps the other keys.
        Backend.exec("update auth.users set raw_user_meta_data = raw_user_meta_data || '{\"full_name\":\"Rina Das\"}' where email = ?", email)
        openSettings()
        compose.waitForText("Rina Das")
        compose.onNodeWithText(email).assertExists()
        compose.onNodeWithText("Email account").assertExists()
        // The avatar shows the first letter of the full name.
        compose.onNodeWithText("R").assertExists()
    }

    @Test
    fun languageSwitchesEverywhereIsKeptAndAdoptedAtNextSignIn() {
        val email = Backend.signedInUser()
        val scenario = openSettings()
        tap("Language")
        tap("বাংলা")
        // The Preferences heading and the Home tab's description now appear in Bengali.
        compose.waitForText("পছন্দসমূহ")
        compose.onNode(hasContentDescription("হোম")).assertExists()
        // The server copy is written asynchronously, so it is polled.
        compose.waitUntil(10_000) { meta(email, "lang") == "bn" }
        assertEquals("bn", app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("lang", null))

        // Next sign-in on a device set to English adopts the account's language.
        scenario.close()
        Backend.signOut()
        runBlocking { UserPrefs.setLang(app, "en") }
        runBlocking { SupabaseModule.client.auth.signInWith(Email) { this.email = email; password = Backend.PASSWORD } }
        Backend.launch()
        // The Home tab in Bengali shows that sign-in adopted the account's language.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("হোম")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("bn", UserPrefs.lang)
    }

    @Test
    fun themeSwitchesBarsAndIsKept() {
        val email = Backend.signedInUser()
        val scenario = openSettings()
        compose.onNodeWithText("System").assertExists()
        fun lightBars(): Boolean {
            var light = false
            // onActivity runs on the activity's thread, so the result is carried out through a
            // captured local.
            scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            return light
        }
        tap("Appearance")
        tap("Dark")
        compose.waitForText("Dark")
        // A dark theme turns off light status bar appearance.
        assertFalse(lightBars())
        compose.waitUntil(10_000) { meta(email, "theme") == "dark" }
        assertEquals("dark", app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("theme", null))
        tap("Appearance")
        tap("Light")
        compose.waitForText("Light")
        assertTrue(lightBars())
        compose.waitUntil(10_000) { meta(email, "theme") == "light" }
    }

    @Test
    fun notificationsAllowOpensSystemSettings() {
        Backend.signedInUser()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications off, the row offers Allow.
        nm.setNotificationsEnabled(false)
        val scenario = openSettings()
        tap("Allow")
        val intent = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        nm.setNotificationsEnabled(true)
        // Passing through STARTED back to RESUMED replays the resume step, where the app checks
        // the permission again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Allowed")
    }

    @Test
    fun rewardsShowStatusInviteAndQuotaAndRefuseReplacedLink() {
        val email = Backend.signedInUser()
        val uid = Backend.userId(email)
        // A 1572864-byte object (1.5 × 1048576) in the user's attachments folder; only the size
        // column matters for the quota, so the bytes are empty.
        Backend.exec("insert into stub.objects(bucket, path, content_type, bytes, size, owner) values ('attachments', ?, 'image/png', ''::bytea, 1572864, ?)", "$uid/a.png", uid)
        openSettings()
        compose.waitForText("Not shared yet")
        compose.onNodeWithText("0 qualified · 0 joined", substring = true).assertExists()
        compose.onNodeWithText("1.5 MB of 50 MB used today").assertExists()

        tap("Share")
        // Share starts a chooser; the actual send intent is its EXTRA_INTENT.
        val share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The expected code is computed in SQL as the first eight characters of the MD5 of the
        // user id, uppercased.
        val code = Backend.query("select upper(left(md5(?::text), 8))", uid.toString()) { it.getString(1) }.single()
        assertEquals("I track my money with Money Manager — it's free. Join with my link: ${BuildConfig.REWARDS_BASE_URL}/invite/$code",
            share.getStringExtra(Intent.EXTRA_TEXT))

        tap("Your shared post")
        compose.waitForText("Use a different link")
        // A post URL the verifier cannot confirm, so the share is refused and the other-link
        // option stays.
        compose.onNodeWithText("Your shared post URL").performTextInput("https://facebook.com/share/p/abc")
        tap("Verify my share")
        compose.waitForText("could not be verified", substring = true)
        compose.onNodeWithText("Use a different link").assertExists()
    }

    @Test
    fun linkAndUnlinkGoogle() {
        val email = Backend.signedInUser()
        val scenario = openSettings()
        tap("Link Google")
        val url = started().data.toString()
        // The link flow opens a URL under SUPABASE_URL's auth path.
        assertTrue(url, url.startsWith("${BuildConfig.SUPABASE_URL}/auth/v1/stand-in/link?"))
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the callback the browser would open,
        // can be read.
        conn.instanceFollowRedirects = false
        val location = conn.getHeaderField("Location")
        conn.disconnect()
        // Delivers the callback as a new intent, the way the browser would return to the app.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        }
        // Providers are sorted, so the list compares in a fixed order.
        val providers = { Backend.query("select provider from auth.identities i join auth.users u on u.id = i.user_id where u.email = ? order by 1", email) { it.getString(1) } }
        assertEquals(listOf("email", "google"), providers())
        compose.waitForText("Unlink Google")
        tap("Unlink Google")
        compose.waitForText("Link Google")
        assertEquals(listOf("email"), providers())
    }

    @Test
    fun setPasswordOnAccountWithoutOne() {
        val email = Backend.signedInUser()
        // An account that signed in through a provider only: no email identity, no password.
        Backend.exec("update auth.identities set provider = 'facebook', provider_id = 'fb-' || user_id where user_id = ?", Backend.userId(email))
        // Clearing the password hash makes the account one without a password, so the row reads
        // Set password.
        Backend.exec("update auth.users set encrypted_password = null where email = ?", email)
        openSettings()
        tap("Set password")
        // Seven characters leave Save disabled; the eighth enables it.
        compose.onNodeWithText("Password").performTextInput("1234567")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("8")
        tap("Save")
        compose.waitForText("Password saved")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Set password").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(true), Backend.query("select encrypted_password is not null from auth.users where email = ?", email) { it.getBoolean(1) })
        // Saving a password also adds an email identity.
        assertEquals(1, Backend.query("select 1 from auth.identities i join auth.users u on u.id = i.user_id where u.email = ? and provider = 'email'", email) { 1 }.size)
    }

    @Test
    fun supportAboutAndAccountRowsStartTheirIntents() {
        Backend.signedInUser()
        openSettings()
        // Scrolls to the version row at the bottom, so the rows above it are laid out.
        compose.onNodeWithText(BuildConfig.VERSION_NAME).performScrollTo()
        tap("Share the app")
        assertEquals("Money Manager — a free app to track income, expenses, budgets and savings: https://wallet.example",
            started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Each row must start ACTION_VIEW with exactly this data string, mailto links included.
        listOf(
            "Send feedback" to "mailto:support@moneymanager.example?subject=Send%20feedback",
            "About Money Manager" to "https://wallet.example/en",
            "Privacy policy" to "https://wallet.example/en/privacy",
            "Terms of service" to "https://wallet.example/en/terms",
            "Delete account" to "mailto:support@moneymanager.example?subject=Delete%20my%20Money%20Manager%20account",
        ).forEach { (row, uri) ->
            tap(row)
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(uri, intent.dataString)
        }
        tap("Show the tour again")
        // The tour restarts at its first of seven steps over the home screen.
        compose.waitForText("1 / 7")
        compose.onNodeWithText("SAFE TO SPEND").assertExists()
    }

    /** RewardsGroup's share status: the first matching case wins. */
    @Test
    fun rewardsStatusPrecedence() {
        val grace = AccessShare(url = "https://f.example/p", graceEndsAt = "2026-03-04T00:00:00Z", lastCheckedAt = "2026-03-01T10:00:00Z")
        // Read in order: exempt wins over a revoked status; a share in grace, while active, warns;
        // revoked, even when unlocked by referral, pauses; a share with no grace end shows
        // verified with its check time; a bare share shows Verified; no share but a referral
        // unlock credits the invite; and nothing at all reads Not shared yet.
        val cases = listOf(
            AccessSummary(exempt = true, status = "revoked", share = grace) to "Owner account — no share needed",
            AccessSummary(status = "active", share = grace) to "We can't see it — fix before",
            AccessSummary(status = "revoked", share = grace, unlockedBy = "referral") to "Not visible — access paused",
            AccessSummary(status = "active", share = grace.copy(graceEndsAt = null), unlockedBy = "referral") to "Verified · checked",
            AccessSummary(status = "active", share = AccessShare(url = "https://f.example/p")) to "Verified",
            AccessSummary(status = "active", unlockedBy = "referral") to "Unlocked by a friend's invite",
            AccessSummary(status = "active", referrals = AccessReferrals(link = "")) to "Not shared yet",
        )
        cases.forEach { (access, text) ->
            val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            host.get().setContent { Column { RewardsGroup(access, false, {}, {}) } }
            compose.waitForText(text, substring = true)
            // A share without lastCheckedAt shows no check time.
            if (text == "Verified") compose.onNodeWithText("checked", substring = true).assertDoesNotExist()
            // An empty referral link hides the Share button.
            if (text == "Not shared yet") compose.onNodeWithText("Share").assertDoesNotExist()
            host.pause().stop().destroy()
        }
    }
}

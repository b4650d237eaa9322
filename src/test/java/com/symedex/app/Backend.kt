package com.symedex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Test access to the backend stand-in (stubs/start.sh must be running): its PostgreSQL database
 * and a fresh user per test, so tests run in any order.
 */
object Backend {
    const val PASSWORD = "secret-pass-1"

    private fun connect() =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/moneymanager", "postgres", "postgres")

    /** Rows of [sql] (values bound as parameters), each read by [read]. */
    fun <T> query(sql: String, vararg args: Any?, read: (ResultSet) -> T): List<T> = connect().use { c ->
        c.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeQuery().use { rs -> generateSequence { if (rs.next()) read(rs) else null }.toList() }
        }
    }

    fun exec(sql: String, vararg args: Any?): Int = connect().use { c ->
        c.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeUpdate()
        }
    }

    fun newEmail(tag: String = "user") = "$tag-${UUID.randomUUID().toString().take(8)}@example.com"

    fun userId(email: String): UUID = query("select id from auth.users where email = ?", email) { it.getObject(1) as UUID }.single()

    /** Test code alone may let a user past the promo gate. */
    fun grant(email: String) = exec("insert into stub.promo_grants(user_id) values (?)", userId(email))

    /** Drops whatever session an earlier test left in the shared client. */
    fun signOut() = runBlocking { SupabaseModule.client.auth.clearSession() }

    /**
     * Signs a new user up through the app's client, past the gate unless [granted] is false, with
     * the onboarding tour marked done in the account unless [tourDone] is false.
     */
    fun signedInUser(granted: Boolean = true, tourDone: Boolean = true, tag: String = "user"): String {
        signOut()
        val email = newEmail(tag)
        runBlocking {
            SupabaseModule.client.auth.signUpWith(Email) {
                this.email = email; password = PASSWORD
                if (tourDone) data = buildJsonObject { put("tour_android_done_at", "2026-01-01T00:00:00Z") }
            }
        }
        if (granted) grant(email)
        return email
    }

    private var last: ActivityScenario<MainActivity>? = null
    private var lastActivity: MainActivity? = null

    /**
     * Starts MainActivity, first closing the one this test launched before: its store would go on
     * working (and joining realtime channels in the shared client).
     */
    fun launch(): ActivityScenario<MainActivity> {
        last?.let { runCatching { it.close() } }
        runBlocking { SupabaseModule.client.realtime.removeAllChannels() }
        return ActivityScenario.launch(MainActivity::class.java).also { s -> last = s; s.onActivity { lastActivity = it } }
    }

    /**
     * At each test's end (HostApp.onTerminate): clears the store of the activity the test left
     * open, as its end would on a device, so its work stops with the test. A later test can no
     * longer close that activity (Robolectric forgets an ended test's activities), and a store
     * left running would rejoin its realtime channels in the shared client once the stand-in is
     * reachable again.
     */
    fun stopLast() {
        lastActivity?.let { runCatching { it.viewModelStore.clear() } }
        lastActivity = null
        last = null
    }
}

/**
 * Waits until the store has joined its realtime channel for [table]: a change made before that is
 * not sent to it, as with a server that only streams to joined channels.
 */
fun ComposeTestRule.waitForRealtime(table: String) = waitUntil(20_000) {
    SupabaseModule.client.realtime.subscriptions.values.any {
        it.topic.endsWith("store-$table") && it.status.value == RealtimeChannel.Status.SUBSCRIBED
    }
}

/** Waits until [text] shows (substring match when [substring]); on a timeout, names what does show. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }
        throw AssertionError("\"$text\" did not show; the screen shows: $shown", e)
    }
}

package com.symedex.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.UUID
import kotlinx.coroutines.runBlocking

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

    /** Signs a new user up through the app's client (and past the gate unless [granted] is false). */
    fun signedInUser(granted: Boolean = true, tag: String = "user"): String {
        signOut()
        val email = newEmail(tag)
        runBlocking {
            SupabaseModule.client.auth.signUpWith(Email) { this.email = email; password = PASSWORD }
        }
        if (granted) grant(email)
        return email
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

/** Waits until [text] shows (substring match when [substring]). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/*
 * Checks UserPrefs and friendlyError. UserPrefs keeps theme and language in the user_prefs shared
 * preferences file and, when a user is signed in, syncs them with the account's user metadata.
 * friendlyError maps backend error messages to English and Bengali texts. Tests sign out first
 * where the account must stay untouched, and each test sets or pulls the values it asserts rather
 * than relying on earlier state.
 */
package com.symedex.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.ui.i18n.friendlyError
import com.symedex.app.ui.prefs.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The language and theme rules (UserPrefs) and the error texts shown in either language. */
@RunWith(AndroidJUnit4::class)
class PrefsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stored get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Test
    fun onlyAllowedValuesAreKept() = runBlocking {
        Backend.signOut()
        // Writes invalid values straight into storage; init must then fall back to the system
        // theme and English.
        stored.edit().putString("theme", "neon").putString("lang", "fr").commit()
        UserPrefs.init(app)
        assertEquals("system" to "en", UserPrefs.theme to UserPrefs.lang)
        // Unknown values change nothing; signed out, a valid one is kept on the device only.
        assertTrue(UserPrefs.setTheme(app, "neon") && UserPrefs.setLang(app, "fr"))
        assertEquals("system" to "en", UserPrefs.theme to UserPrefs.lang)
        // Both setters report success, and the valid values land in device storage.
        assertTrue(UserPrefs.setTheme(app, "dark") && UserPrefs.setLang(app, "bn"))
        assertEquals("dark" to "bn", stored.getString("theme", null) to stored.getString("lang", null))
    }

    @Test
    fun pullAdoptsValidAccountValuesOnly() = runBlocking {
        val email = Backend.signedInUser()
        UserPrefs.init(app)
        // The jsonb || operator merges the given keys into the existing metadata and keeps the
        // other keys.
        val setMeta = { json: String -> Backend.exec("update auth.users set raw_user_meta_data = raw_user_meta_data || ?::jsonb where email = ?", json, email) }
        setMeta("""{"theme":"dark","lang":"bn"}""")
        UserPrefs.pullFromAccount(app)
        assertEquals("dark" to "bn", UserPrefs.theme to UserPrefs.lang)
        assertEquals("dark" to "bn", stored.getString("theme", null) to stored.getString("lang", null))
        // The account's finished tour counts on this device too.
        assertTrue(app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("tour_android_done_at", false))

        // An unknown theme and a non-string lang are both rejected, so dark and bn stay.
        setMeta("""{"theme":"neon","lang":5}""")
        UserPrefs.pullFromAccount(app)
        assertEquals("dark" to "bn", UserPrefs.theme to UserPrefs.lang)
        // Signed out, nothing is pulled.
        setMeta("""{"theme":"light","lang":"en"}""")
        Backend.signOut()
        UserPrefs.pullFromAccount(app)
        assertEquals("dark" to "bn", UserPrefs.theme to UserPrefs.lang)
    }

    @Test
    fun friendlyErrorInBothLanguages() = runBlocking {
        Backend.signOut()
        // P0001 is PostgreSQL's code for a raised exception; its message text is shown as is.
        val known = RuntimeException("ERROR: Budget not found (P0001)")
        // This message matches both the foreign key and the duplicate pattern, and it gets the
        // foreign key text, so that check takes precedence.
        val fk = RuntimeException("update or delete violates foreign key constraint; duplicate key value")
        val dup = RuntimeException("duplicate key value violates unique constraint")
        UserPrefs.setLang(app, "en")
        assertEquals("Budget not found", friendlyError(known, "fallback"))
        assertEquals("This is still used elsewhere. Remove or reassign what uses it first.", friendlyError(fk, "fallback"))
        assertEquals("This already exists.", friendlyError(dup, "fallback"))
        // A message with no known pattern, or no message at all, gives the fallback.
        assertEquals("fallback", friendlyError(RuntimeException("boom"), "fallback"))
        assertEquals("fallback", friendlyError(RuntimeException(), "fallback"))
        UserPrefs.setLang(app, "bn")
        assertEquals("বাজেটটি পাওয়া যায়নি।", friendlyError(known, "fallback"))
        assertEquals("এটি আগে থেকেই আছে।", friendlyError(dup, "fallback"))
        assertEquals("ফলব্যাক", friendlyError(RuntimeException("boom"), "ফলব্যাক"))
    }
}

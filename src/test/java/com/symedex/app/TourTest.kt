/*
 * Tests the onboarding tour both through the UI and through TourController directly. The UI test
 * walks all seven steps forward and back and finishes the tour. It checks that completion is
 * recorded in the onboarding SharedPreferences and in the account's auth metadata, then replays
 * the tour from Settings and skips it. The second test builds controllers on an Unconfined scope
 * and reads stepIndex after startIfFirstRun, under each combination of device and account flags.
 */
package com.symedex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.ui.onboarding.TourController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The onboarding tour and its first-run rule. */
@RunWith(AndroidJUnit4::class)
class TourTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The device-side done flag lives in this preferences file under tour_android_done_at, so
     * tests can read or set it here.
     */
    private val local get() = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    /** First run on the Overview; Next / Back / Done; done kept on the device and in the account; Replay. */
    @Test
    fun tourRunsOnFirstRunAndReplaysFromSettings() {
        val email = Backend.signedInUser(tourDone = false)
        Backend.launch()
        compose.waitForText("Welcome to Money Manager 👋")
        compose.onNodeWithText("1 / 7").assertExists()
        compose.onNodeWithText("Back").assertDoesNotExist()
        compose.onNodeWithText("Next").performClick()
        compose.waitForText("2 / 7")
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("1 / 7")
        // From step 1, six Next taps reach step 7 of 7.
        repeat(6) { compose.onNodeWithText("Next").performClick() }
        compose.waitForText("7 / 7")
        compose.onNodeWithText("Start using the app").performClick()
        compose.settle { compose.onAllNodesWithTextCount("7 / 7") == 0 }
        assertTrue(local.getBoolean("tour_android_done_at", false))
        // Polls the database until the account metadata carries tour_android_done_at, the
        // account-side counterpart of the local flag checked above.
        compose.settle {
            Backend.query("select raw_user_meta_data->>'tour_android_done_at' is not null from auth.users where email = ?", email) { it.getBoolean(1) }.single()
        }
        compose.onNode(tab("Settings")).performClick()
        compose.onNodeWithText("Show the tour again").performScrollTo().performClick()
        compose.waitForText("1 / 7")
        compose.onNodeWithText("SAFE TO SPEND").assertExists()
        compose.onNodeWithText("Skip").performClick()
        compose.settle { compose.onAllNodesWithTextCount("1 / 7") == 0 }
    }

    /** The tour starts only when neither the device nor the account says it was done. */
    @Test
    fun tourStartsOnlyOnFirstRun() {
        // Dispatchers.Unconfined runs launched work at once in the calling thread until its first
        // suspension, so stepIndex can be read right after startIfFirstRun. A value of 0 means the
        // tour started; null means it did not.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        Backend.signedInUser(tourDone = false)
        assertEquals(0, TourController(context, scope).apply { startIfFirstRun() }.stepIndex)
        local.edit().putBoolean("tour_android_done_at", true).commit()
        assertNull(TourController(context, scope).apply { startIfFirstRun() }.stepIndex)
        // Clearing the local flag leaves only the account flag from signedInUser(tourDone = true),
        // which on its own must keep the tour from starting.
        local.edit().clear().commit()
        Backend.signedInUser(tourDone = true)
        assertNull(TourController(context, scope).apply { startIfFirstRun() }.stepIndex)
    }

    /**
     * Returns a count instead of asserting, so the settle predicates above can poll until a step
     * label has disappeared.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}

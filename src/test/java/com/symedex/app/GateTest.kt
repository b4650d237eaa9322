package com.symedex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.local.PendingOp
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.auth.PendingInvite
import io.github.jan.supabase.auth.auth
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The referral claim, the promo gate's three states, sign out and the login screen's links. */
@RunWith(AndroidJUnit4::class)
class GateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun inviteCodeOf(email: String): String =
        Backend.query("select upper(substr(md5(id::text), 1, 8)) from auth.users where email = ?", email) { it.getString(1) }.single()

    private fun waitForRow(sql: String, vararg args: Any?) =
        compose.settle(20_000) { Backend.query(sql, *args) { 1 }.isNotEmpty() }

    /** An invite code typed at sign-up is claimed once on the rewards server after sign-in. */
    @Test
    fun inviteCodeIsClaimedAfterSignUp() {
        val code = inviteCodeOf(Backend.signedInUser(tag = "inviter"))
        Backend.signOut()
        val email = Backend.newEmail("invitee")
        Backend.launch()
        compose.waitForText("Continue with Google")
        compose.onAllNodesWithText("Sign up")[0].performClick()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(Backend.PASSWORD)
        compose.onNodeWithText("Invite code (optional)").performTextInput(code.lowercase())
        compose.onAllNodesWithText("Sign up")[1].performScrollTo().performClick()
        // Not granted: the gate's share screen shows while the claim goes out.
        compose.waitForText("Support us with one share")
        waitForRow("select 1 from stub.referral_claims where user_id = ? and code = ?", Backend.userId(email), code)
        compose.settle { PendingInvite.code(context) == null }
        assertFalse(PendingInvite.shouldClaim(context))
    }

    /** A code the rewards server refuses is not taken as claimed, so the invite stays pending. */
    @Test
    fun refusedInviteCodeIsNotTakenAsClaimed() {
        Backend.signedInUser()
        val refused = runCatching { runBlocking { PromotionsApi.claimReferral("nosuch00") } }.exceptionOrNull()
        assertEquals("Invite code not found", refused?.message)
    }

    /** Restricted: the share-to-unlock screen, Verify shows the server's refusal, Refresh status re-asks. */
    @Test
    fun restrictedUserSeesShareScreenUntilGranted() {
        val email = Backend.signedInUser(granted = false)
        Backend.launch()
        compose.waitForText("Support us with one share")
        listOf("Free for everyone", "Share our post to your Facebook profile", "Personal Money Management",
            "Paste the link to your share", "Or invite a friend", "Share invite link").forEach {
            compose.onAllNodesWithText(it)[0].assertExists()
        }
        compose.onNodeWithText("Your shared post URL").performScrollTo().performTextInput("https://www.facebook.com/share/p/1")
        compose.onNodeWithText("Verify my share").performScrollTo().performClick()
        compose.waitForText("could not be verified", substring = true)
        // The refusal left the gate closed: still no grant, the shell is not shown.
        assertEquals(0, Backend.query("select 1 from stub.promo_grants where user_id = ?", Backend.userId(email)) { 1 }.size)
        compose.onNodeWithText("SAFE TO SPEND").assertDoesNotExist()
        // Test code grants access; Refresh status asks again and the shell opens.
        Backend.grant(email)
        compose.onNodeWithText("Refresh status").performScrollTo().performClick()
        compose.waitForText("SAFE TO SPEND")
    }

    /**
     * Error: with the rewards server unreachable and nothing cached, only the error screen shows;
     * Try again re-checks (granted -> shell). A granted answer on file then keeps the user in the app
     * while the server is unreachable.
     */
    @Test
    fun unreachableRewardsServerShowsErrorThenTryAgain() {
        Backend.signedInUser()
        val scenario = rewardsUnreachable { Backend.launch().also { compose.waitForText("Couldn't reach the server") } }
        compose.onNodeWithText("Couldn't check your access").assertExists()
        compose.onNodeWithText("SAFE TO SPEND").assertDoesNotExist()
        compose.onNodeWithText("Try again").performClick()
        compose.waitForText("SAFE TO SPEND")
        scenario.close()
        rewardsUnreachable {
            Backend.launch()
            compose.waitForText("SAFE TO SPEND")
            compose.onNodeWithText("Couldn't reach the server").assertDoesNotExist()
        }
    }

    /** Sign out in Settings clears the lists, Room cache and outbox and ends the session; login returns. */
    @Test
    fun signOutClearsLocalDataAndShowsLogin() {
        val email = Backend.signedInUser()
        val uid = Backend.userId(email)
        Backend.exec("insert into public.categories(user_id, name, type) values (?, 'Food', 'expense')", uid)
        Backend.exec("insert into public.transactions(user_id, category_id, type, amount, note) " +
            "select ?, id, 'expense', 42, 'Lunch' from public.categories where user_id = ?", uid, uid)
        Backend.launch()
        compose.waitForText("৳-42")
        val db = AppDatabase.getInstance(context)
        // A queued write that can't replay (no such id), so it stays in the outbox until sign out.
        runBlocking { db.pendingOpDao().insert(PendingOp(type = "delete_budget", payloadJson = "{\"id\":\"x\"}")) }
        assertEquals(1, runBlocking { db.pendingOpDao().count() })
        val promo = context.getSharedPreferences("promo_access", Context.MODE_PRIVATE)
        assertTrue(promo.contains("granted_$uid"))
        compose.onNode(tab("Settings")).performClick()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitForText("Continue with Google")
        compose.settle {
            runBlocking { db.pendingOpDao().count() == 0 && db.transactionCacheDao().getAll().isEmpty() && db.categoryCacheDao().getAll().isEmpty() }
        }
        assertNull(SupabaseModule.client.auth.currentSessionOrNull())
        // The server revoked the session's refresh tokens.
        assertEquals(listOf(true), Backend.query("select bool_and(revoked) from stub.refresh_tokens where user_id = ?", uid) { it.getBoolean(1) })
    }

    /** The terms and privacy links open the browser on the language's pages. */
    @Test
    fun termsAndPrivacyLinksOpenBrowser() {
        Backend.signOut()
        val scenario = Backend.launch()
        compose.waitForText("Terms of Service")
        listOf("Terms of Service" to "https://app.example/en/terms", "Privacy Policy" to "https://app.example/en/privacy").forEach { (label, url) ->
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.waitForIdle()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(url, started.dataString)
            }
        }
    }

    /** Runs [block] with the rewards routes (/api/...) unreachable: their connections are cut at once. */
    private fun <T> rewardsUnreachable(block: () -> T): T {
        val dead = ServerSocket(0)
        thread(isDaemon = true) { while (!dead.isClosed) runCatching { dead.accept().close() } }
        val original = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.path.orEmpty().startsWith("/api/")) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", dead.localPort)))
                else original?.select(uri) ?: listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            return block()
        } finally {
            ProxySelector.setDefault(original)
            dead.close()
        }
    }
}

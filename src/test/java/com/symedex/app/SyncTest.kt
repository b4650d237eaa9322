/*
 * Exercises the app's offline path against a backend process that the StandIn object stops and
 * starts through shell scripts in stubs/. Tests seed rows through Backend and launch the app. They
 * then stop the backend to see the cached data and the outbox of pending writes, and start it
 * again to see the queue replayed. A restart brings back a fresh database, so rows the test still
 * needs are saved as JSON before the stop and reinserted afterwards. waitOnMain drives
 * Robolectric's main looper, so the app's coroutines advance while the test polls the server.
 */
package com.symedex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.FirebaseMessaging
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.local.CachedTransaction
import com.symedex.app.data.local.PendingOp
import com.symedex.app.ui.AddCategoryOp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.TransactionItem
import com.symedex.app.ui.UpdateCategoryOp
import com.symedex.app.ui.toCache
import com.symedex.app.ui.toItem
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The backend stand-in taken away and brought back, for the app alone: each test runs under the
 * build lock, so no other test uses the stand-in meanwhile. A restart loads a fresh database.
 */
object StandIn {
    /**
     * Runs the script with bash and discards its merged output. A non-zero exit code fails the
     * test through check, so a backend that failed to stop or start is reported at once.
     */
    private fun run(script: String) {
        val p = ProcessBuilder("bash", "stubs/$script").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        check(p.waitFor() == 0) { "stubs/$script failed" }
    }

    fun stop() = run("stop.sh")
    fun start() = run("start.sh")

    /** One row as JSON, to put back after a restart with [restore]. */
    fun save(table: String, id: Any): String =
        Backend.query("select row_to_json(t)::text from $table t where id = ?", id) { it.getString(1) }.single()

    /**
     * Rebuilds the row from the JSON that save returned, using json_populate_record with the
     * table's own row type, and inserts it. The table name is written into the SQL text; only the
     * JSON is a bound parameter.
     */
    fun restore(table: String, json: String) =
        Backend.exec("insert into $table select * from json_populate_record(null::$table, ?::json)", json)
}

/** Runs the main looper until [done] holds (the app's coroutines resume there). */
fun waitOnMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // Polls done and idles the main looper between checks so posted work runs. The 50 ms sleep
    // gives other threads time to progress. With the default of 20 000 ms, check fails with "timed
    // out" once the deadline passes and done is still false.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/**
 * Names come back sorted, so tests can compare them with a literal such as listOf("Food",
 * "Travel").
 */
fun categoryNames(userId: UUID): List<String> =
    Backend.query("select name from public.categories where user_id = ? order by name", userId) { it.getString(1) }

/** The cache, the outbox, realtime and the push token; and the outbox and cache rules under them. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes the category straight to the database, bypassing the app, and returns its id. The id
     * is random unless the caller passes one.
     */
    private fun newCategory(userId: UUID, name: String, id: UUID = UUID.randomUUID()): UUID {
        Backend.exec("insert into public.categories(id, user_id, name, type) values (?, ?, ?, 'expense')", id, userId, name)
        return id
    }

    /**
     * Reaches Categories through the More tab, waiting before each click because each label
     * appears only after the previous navigation.
     */
    private fun openCategories() {
        compose.waitForText("More")
        compose.onNodeWithText("More").performClick()
        compose.waitForText("Categories")
        compose.onNodeWithText("Categories").performClick()
    }

    @Test
    fun appOpensWithCachedDataWhenServerIsUnreachable() {
        val uid = Backend.userId(Backend.signedInUser())
        val cat = newCategory(uid, "Rent")
        Backend.exec("insert into public.transactions(user_id, category_id, type, amount, note) values (?, ?, 'expense', 1200, 'March rent')", uid, cat)
        // Safe to spend is worked out from the transactions the app holds.
        Backend.launch().use { compose.waitForText("৳-1,200") }

        // With the backend stopped, the second launch can show ৳-1,200 only from what the first
        // launch stored. The finally block restarts the backend so later tests have it even if a
        // wait fails.
        StandIn.stop()
        try {
            Backend.launch()
            compose.waitForText("Offline — showing your last synced data")
            compose.onNodeWithText("৳-1,200").assertExists()
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun offlineWritesAreQueuedAndReplayedWhenTheNetworkIsBack() {
        val uid = Backend.userId(Backend.signedInUser())
        val groceries = newCategory(uid, "Groceries")
        // The user and the Groceries row are saved before the stop because the restart in the
        // finally block loads a fresh database. Restoring them lets the replayed rename and add
        // find their user and their target row.
        val user = StandIn.save("auth.users", uid)
        val groceriesRow = StandIn.save("public.categories", groceries)
        val scenario = Backend.launch()
        openCategories()
        compose.waitForText("Groceries")

        StandIn.stop()
        try {
            // Both writes happen while the backend is down, so each one lands in the outbox. The
            // first snackbar must be gone before the Edit Groceries icon is tapped, and Home then
            // reports the two queued ops.
            compose.onNodeWithText("＋ Add").performClick()
            compose.onNodeWithText("Name").performTextInput("Travel")
            compose.onNodeWithText("Create").performClick()
            compose.waitForText("Saved offline — will sync when back online")
            MoneyTestKit.gone(compose, "Saved offline — will sync when back online")
            compose.onNodeWithContentDescription("Edit Groceries").performClick()
            compose.onNodeWithText("Name").performTextReplacement("Food")
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("Saved offline — will sync when back online")
            compose.onNodeWithText("Home").performClick()
            compose.waitForText("2 pending sync")
        } finally {
            StandIn.start()
            StandIn.restore("auth.users", user)
            Backend.exec("insert into stub.promo_grants(user_id) values (?)", uid)
            StandIn.restore("public.categories", groceriesRow)
        }

        // The network comes back as the device reports it.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's shadow ConnectivityManager exposes the registered callbacks. Calling
        // onAvailable on each one imitates the device reporting the network back, which is the
        // signal the app's replay must react to.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        try {
            // Passes only when the server holds exactly Food and Travel, meaning both the rename
            // of Groceries and the new category were replayed.
            waitOnMain { categoryNames(uid) == listOf("Food", "Travel") }
        } catch (e: Throwable) {
            val ops = runBlocking { AppDatabase.getInstance(app).pendingOpDao().getAll() }.map { it.type }
            val read = runCatching { runBlocking { com.symedex.app.data.remote.Repository.listCategories().map { it.name } } }
            val log = java.io.File("stubs/backend/target/backend-stub.log").readLines().filter { "categories" in it || "rror" in it || "xception" in it }.take(12)
            throw AssertionError("server has ${categoryNames(uid)}, queue $ops, app reads $read, stand-in log $log", e)
        } finally {
            // The outbox is cleared whatever the outcome, so leftover ops cannot replay in a later
            // test that uses the same database.
            runBlocking { AppDatabase.getInstance(app).pendingOpDao().clear() }
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2 pending sync").fetchSemanticsNodes().isEmpty() }
        // Once the activity is gone, its store no longer listens for the network.
        val listening = shadowOf(cm).networkCallbacks.size
        // Counting callbacks before and after close checks that exactly one callback is removed
        // when the activity goes away.
        scenario.close()
        assertEquals(listening - 1, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun serverChangeByAnotherClientRefreshesTheOpenList() {
        val uid = Backend.userId(Backend.signedInUser())
        Backend.launch()
        openCategories()
        compose.waitForText("No categories yet")
        // Waits for the realtime subscription on categories first; an insert made before the app
        // listens would not count as a live change.
        compose.waitForRealtime("categories")
        // Another client writes straight to the database.
        newCategory(uid, "Gifts")
        // Uses waitOnMain so the main looper keeps running while the realtime event is delivered
        // and the list recomposes.
        waitOnMain { compose.onAllNodesWithText("Gifts").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deviceTokenIsRegisteredForTheSignedInUser() {
        val uid = Backend.userId(Backend.signedInUser())
        // The token is read straight from FirebaseMessaging's task result. The insert then binds
        // it to a newly created user, and the on conflict clause moves an existing row for that
        // token to the new user.
        val token = FirebaseMessaging.getInstance().token.result
        // The device's token is registered to another account (as after an account switch).
        val other = Backend.query("insert into auth.users(email) values (?) returning id", Backend.newEmail("other")) { it.getObject(1) }.single()
        Backend.exec("insert into public.user_push_tokens(user_id, fcm_token) values (?, ?) " +
            "on conflict (fcm_token) do update set user_id = excluded.user_id", other, token)
        Backend.launch()
        compose.waitForText("Home")
        // Passes once the token's row points at the signed-in user, showing that the app
        // registered the token after launch and took it over from the other account.
        compose.waitUntil(20_000) {
            Backend.query("select user_id from public.user_push_tokens where fcm_token = ?", token) { it.getObject(1) }
                .singleOrNull() == uid
        }
    }

    @Test
    fun replayFollowsQueueOrderAndStopsAtTheFirstFailure() {
        val uid = Backend.userId(Backend.signedInUser())
        val books = UUID.randomUUID().toString()
        // Works directly on the app's Room outbox and clears it first, so only the four ops below
        // are replayed.
        val queue = AppDatabase.getInstance(app).pendingOpDao()
        fun op(at: Long, type: String, payload: String) = runBlocking { queue.insert(PendingOp(type = type, payloadJson = payload, createdAt = at)) }
        runBlocking { queue.clear() }
        // Inserted out of order: the queue replays by creation time, so the rename follows the add.
        op(2, "update_category", Json.encodeToString(UpdateCategoryOp(books, "Comics", null)))
        op(1, "add_category", Json.encodeToString(AddCategoryOp(books, "Books", "expense", null)))
        // No such row on the server: this replay fails, and the op after it waits.
        op(4, "update_category", Json.encodeToString(UpdateCategoryOp(UUID.randomUUID().toString(), "Nope", null)))
        op(5, "add_category", Json.encodeToString(AddCategoryOp(UUID.randomUUID().toString(), "Later", "expense", null)))

        // The AppStore is built without any activity. flushOutbox starts the replay, and
        // pendingCount is polled on the main looper until two ops remain.
        val store = AppStore(app)
        store.flushOutbox()
        waitOnMain { store.pendingCount == 2 }
        assertEquals(listOf("Comics"), categoryNames(uid))
        assertEquals(listOf(4L, 5L), runBlocking { queue.getAll() }.map { it.createdAt })
        runBlocking { queue.clear() }
    }

    @Test
    fun cacheRoundTripKeepsItemsAndRebuildsBlankTypes() {
        // toCache followed by toItem must return the loan item unchanged. Rows stored with an
        // empty type are rebuilt from the income flag: true gives income and false gives expense.
        val dao = AppDatabase.getInstance(app).transactionCacheDao()
        val loan = TransactionItem("t1", "Loans", "to Sam", 50.0, false, "2026-03-02", "p/1.webp", "c1", "2026-03-02T10:00:00Z", "loan_out", "loan")
        runBlocking {
            dao.replaceAll(listOf(
                loan.toCache(),
                CachedTransaction("t2", "Salary", "", 900.0, true, "2026-03-01"),
                CachedTransaction("t3", "Food", "", 12.5, false, "2026-02-28"),
            ))
        }
        val back = runBlocking { dao.getAll() }.map { it.toItem() }
        // This assertion expects getAll to return the rows in the order t1, t2, t3.
        assertEquals(listOf("t1", "t2", "t3"), back.map { it.id })
        assertEquals(loan, back[0])
        assertEquals(listOf("loan_out", "income", "expense"), back.map { it.type })
        runBlocking { dao.clear() }
    }
}

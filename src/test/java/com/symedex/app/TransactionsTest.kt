/*
 * Tests the transactions screen and the adjust rule. Shared helpers in MoneyTestKit seed
 * categories and transactions straight into the database and drive the bottom tabs and the More
 * menu. The UI test seeds an old expense, a salary and a loan, then reads the summary line under
 * each filter. It also adds an expense with a receipt returned from a faked picker, and adjusts
 * that expense. The last test calls Repository directly to check the sign and size of balancing
 * entries and the two refusals.
 */
package com.symedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the transactions, categories, budgets and sync tests. */
object MoneyTestKit {
    /** Taps a bottom tab by its label. */
    fun tab(compose: ComposeTestRule, label: String) {
        // Waits on the label's text but clicks by content description, so a tab must expose its
        // label both ways.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }

    /** Opens a screen listed under More. */
    fun more(compose: ComposeTestRule, label: String) {
        tab(compose, "More")
        compose.waitForText(label)
        compose.onNodeWithText(label).performClick()
    }

    /** Waits until a snackbar [text] has gone, so it covers nothing that is tapped next. */
    fun gone(compose: ComposeTestRule, text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Inserts without an id and returns the generated one through returning id. single fails
     * unless exactly one row comes back.
     */
    fun category(uid: UUID, name: String, type: String): UUID = Backend.query(
        "insert into categories(user_id, name, type) values (?, ?, ?) returning id", uid, name, type,
    ) { it.getObject(1) as UUID }.single()

    /**
     * Works like category, but takes an explicit date so tests can place rows in earlier months.
     * The amount is a whole number.
     */
    fun tx(uid: UUID, cat: UUID, type: String, amount: Int, note: String, date: LocalDate): UUID = Backend.query(
        "insert into transactions(user_id, category_id, type, amount, note, date) values (?, ?, ?, ?, ?, ?) returning id",
        uid, cat, type, amount, note, date,
    ) { it.getObject(1) as UUID }.single()
}

/** The transaction list, its filters and totals, adding (with a receipt) and adjusting. */
@RunWith(AndroidJUnit4::class)
class TransactionsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read once per test instance. Every month-based expectation below is relative to this date.
     */
    private val today = LocalDate.now()

    @Test
    fun listFilterAddAndAdjust() {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        val salary = MoneyTestKit.category(uid, "Salary", "income")
        val loan = MoneyTestKit.category(uid, "Loan", "loan")
        // The first day of the previous month. The range from lastMonth to five days later
        // therefore stays inside that month and covers the old lunch.
        val lastMonth = today.withDayOfMonth(1).minusMonths(1)
        MoneyTestKit.tx(uid, food, "expense", 40, "old lunch", lastMonth)
        MoneyTestKit.tx(uid, salary, "income", 1000, "pay", today)
        MoneyTestKit.tx(uid, loan, "loan_in", 300, "from Bob", today)
        val scenario = Backend.launch()
        MoneyTestKit.tab(compose, "Transactions")
        // This month: the loan entry is listed but counts toward neither total.
        compose.waitForText("2 transactions · +৳1,000 · −৳0")

        // Add an expense with a category, amount, note and a receipt picked through the system picker.
        compose.onNodeWithText("＋ Add").performClick()
        compose.waitForText("Add transaction")
        compose.onNodeWithText("Select a category").performClick()
        compose.onNodeWithText("Food").performClick()
        compose.onNodeWithText("Amount (BDT)").performTextInput("250")
        compose.onNodeWithText("Note (optional)").performTextInput("groceries")
        // Writes the one-pixel PNG to a temp file so the picker result below can carry a real file
        // Uri.
        val png = File.createTempFile("receipt", ".png").apply {
            writeBytes(PNG)
        }
        compose.onNodeWithText("Attach receipt (optional)").performScrollTo().performClick()
        compose.waitForIdle()
        // Robolectric shows no picker. The activity started for result is taken from the shadow
        // and answered with RESULT_OK and the file's Uri, as the system picker would answer it.
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        compose.waitForText("1 file attached")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Transaction added")
        // This month now holds three rows: the salary, the loan and the new 250 expense, which is
        // the only expense.
        compose.waitForText("3 transactions · +৳1,000 · −৳250")
        val added = Backend.query(
            "select id, type, amount, proof_path from transactions where user_id = ? and note = 'groceries'", uid,
        ) { listOf(it.getString(1), it.getString(2), it.getInt(3), it.getString(4)) }.single()
        // Elements 1 and 2 are the type and the amount. proof_path must name exactly one object in
        // the receipts bucket of the stub storage schema.
        assertEquals(listOf("expense", 250), added.subList(1, 3))
        val proof = added[3] as String
        assertEquals(1, Backend.query("select count(*) from stub.objects where bucket = 'receipts' and path = ?", proof) { it.getInt(1) }.single())

        // Type filters; loans show but cannot be adjusted.
        compose.onNodeWithText("Loans").performClick()
        // The Loans filter lists one row, from Bob, and a loan adds to neither sum.
        compose.waitForText("1 transactions · +৳0 · −৳0")
        // Scrolls until the loan row is laid out, so the missing Adjust icon is checked on a row
        // that is actually present.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("from Bob", substring = true))
        compose.onNodeWithContentDescription("Adjust Loan transaction").assertDoesNotExist()
        // Scrolls back to the top so the type chips can be tapped again.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNodeWithText("Expense").performClick()
        compose.waitForText("1 transactions · +৳0 · −৳250")
        // Month navigation, then all time, then search text.
        compose.onNodeWithContentDescription("Previous month").performClick()
        // Previous month with Expense selected: only the old lunch, 40.
        compose.waitForText("1 transactions · +৳0 · −৳40")
        compose.onNodeWithText("All time").performClick()
        // All time with Expense selected: 40 + 250 = 290 across two rows.
        compose.waitForText("2 transactions · +৳0 · −৳290")
        compose.onNodeWithText("Category, search & sort").performClick()
        compose.onNodeWithText("Search note or category").performTextInput("lunch")
        compose.waitForText("1 transactions · +৳0 · −৳40")
        // Emptying the search brings the list back to two rows before the date range is applied.
        compose.onNodeWithText("Search note or category").performTextReplacement("")
        // A date range.
        compose.onNodeWithText("Range").performClick()
        compose.onNodeWithText("From").performTextInput(lastMonth.toString())
        compose.onNodeWithText("To").performTextInput(lastMonth.plusDays(5).toString())
        // The range from lastMonth to lastMonth plus five days holds only the old lunch.
        compose.waitForText("1 transactions · +৳0 · −৳40")
        compose.onNodeWithText("All time").performClick()
        compose.waitForText("2 transactions · +৳0 · −৳290")

        // Adjust the 250 expense down to 200: a 50 income balances it, the original stays.
        compose.onNodeWithText("All").performClick()
        // All types over all time gives four rows: lunch, salary, loan and groceries. Income is
        // 1,000 with the loan left out, and expense is 40 + 250 = 290.
        compose.waitForText("4 transactions · +৳1,000 · −৳290")
        compose.onNodeWithText("Search note or category").performTextInput("groceries")
        compose.waitForText("1 transactions · +৳0 · −৳250")
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Adjust Food transaction"))
        compose.onNodeWithContentDescription("Adjust Food transaction").performClick()
        compose.waitForText("Adjust transaction")
        // Correcting 250 to 200 must add a 50 income, tied to the original through source_type
        // reversal and source_id.
        compose.onNodeWithText("Corrected amount").performTextReplacement("200")
        compose.onNodeWithText("Add balancing entry").performClick()
        compose.waitForText("Balancing entry added")
        val balancing = Backend.query(
            "select type, amount, source_type, source_id from transactions where user_id = ? and source_id is not null", uid,
        ) { listOf(it.getString(1), it.getInt(2), it.getString(3), it.getString(4)) }
        // Only the balancing row has a source_id, so the list holds exactly one entry, pointing at
        // the added expense's id.
        assertEquals(listOf(listOf("income", 50, "reversal", added[0])), balancing)
        assertEquals(250, Backend.query("select amount from transactions where id = ?::uuid", added[0]) { it.getInt(1) }.single())
    }

    /** The overview's add goes through the transactions/new route: the form opens over the transactions list. */
    @Test
    fun addFromOverviewOpensTheFormOverTheList() {
        Backend.signedInUser()
        Backend.launch()
        compose.waitForText("＋ Add")
        compose.onNodeWithText("＋ Add").performClick()
        compose.waitForText("Add transaction")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForText("Income and expenses in BDT")
        MoneyTestKit.gone(compose, "Add transaction")
    }

    @Test
    fun adjustTransactionRecordsSignedDifferenceAndRefuses() = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        val salary = MoneyTestKit.category(uid, "Salary", "income")
        val loan = MoneyTestKit.category(uid, "Loan", "loan")
        MoneyTestKit.tx(uid, food, "expense", 500, "rent", today)
        MoneyTestKit.tx(uid, salary, "income", 200, "bonus", today)
        MoneyTestKit.tx(uid, loan, "loan_out", 300, "to Ann", today)
        // Rows are keyed by note so each seeded row can be picked out; all three notes are
        // distinct.
        val rows = Repository.listTransactions().associateBy { it.note }

        // 500 expense corrected to 350: a 150 income; 200 income corrected to 260: a 60 income.
        val down = Repository.adjustTransaction(rows.getValue("rent"), 350.0, today.toString())
        // For an expense, the entry is the original amount minus the corrected one: 500 to 350
        // removes 150 of spending, so it is recorded as a 150 income.
        assertEquals(listOf("income", 150.0, "reversal", rows.getValue("rent").id), listOf(down.type, down.amount, down.sourceType, down.sourceId))
        // For income, 200 to 260 adds 60, so it is recorded as a 60 income. A correction to 120
        // removes 80, so that one comes out as an expense.
        val up = Repository.adjustTransaction(rows.getValue("bonus"), 260.0, today.toString())
        assertEquals(listOf("income", 60.0), listOf(up.type, up.amount))
        // 200 income corrected to 120: an 80 expense.
        assertEquals("expense", Repository.adjustTransaction(rows.getValue("bonus"), 120.0, today.toString()).type)

        // An unchanged amount and a loan entry are refused before anything is written.
        val same = runCatching { Repository.adjustTransaction(rows.getValue("rent"), 500.0, today.toString()) }.exceptionOrNull()
        // Only the start of the message is checked, so the rest of the wording may vary.
        assertTrue(same?.message, same?.message?.startsWith("No change") == true)
        val onLoan = runCatching { Repository.adjustTransaction(rows.getValue("to Ann"), 100.0, today.toString()) }.exceptionOrNull()
        assertEquals("Loan entries can't be adjusted — they're kept in sync with the loan", onLoan?.message)
        // Six rows: the three seeded ones plus three balancing entries. The two refused calls
        // wrote nothing.
        assertEquals(6, Backend.query("select count(*) from transactions where user_id = ?", uid) { it.getInt(1) }.single())
    }

    /**
     * Holds fixed test data; PNG is the receipt content uploaded in listFilterAddAndAdjust.
     */
    private companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
        )
    }
}

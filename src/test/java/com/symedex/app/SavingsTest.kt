/*
 * Runs the savings flow through the UI against the Backend database, then checks the rows it left:
 * an account, a monthly plan, a contribution with a PNG receipt, and the deletes. Each step waits
 * for its snackbar to appear and then go before the next tap. A second test calls Repository
 * directly to pin how addSavingsEntry moves a plan's due date and closes a one-time plan. A third
 * fills an AppStore's lists by hand to check savingsBalance.
 */
package com.symedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.SavingsEntryItem
import com.symedex.app.ui.SavingsPlanItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Savings accounts and plans; a contribution records its entry and transaction and moves the plan on. */
@RunWith(AndroidJUnit4::class)
class SavingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Replaces the whole text of the field labelled label, so any prefilled value is overwritten
     * rather than appended to.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Waits for the snackbar [message], then for it to go, since it covers the lower buttons. */
    private fun snackbar(message: String) {
        compose.waitForText(message)
        // Polls for up to 10 s until no node shows the message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(message).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun accountPlanContributionAndDeletes() {
        val uid = Backend.userId(Backend.signedInUser())
        // The scenario is kept because the picker helper needs the running activity.
        val scenario = Backend.launch()
        compose.waitForText("More")
        compose.onNodeWithText("More").performClick()
        compose.waitForText("Accounts and savings goals")
        compose.onNodeWithText("Accounts and savings goals").performScrollTo().performClick()
        compose.waitForText("New savings account")

        compose.onNodeWithText("New savings account").performClick()
        type("Name (e.g. DBBL Savings)", "Pocket")
        compose.onNodeWithText("Create").performClick()
        snackbar("Savings account created")
        compose.waitForText("Pocket")

        compose.onNodeWithText("Add plan", substring = true).performClick()
        type("Monthly target amount", "500")
        type("Next due date", "2026-01-31")
        compose.onNodeWithText("Add").performClick()
        snackbar("Plan added")
        // The plan's due date is shown as day, short month and year.
        compose.onNodeWithText("Next: 31 Jan 2026").assertExists()

        compose.onNodeWithText("Log").performClick()
        type("Amount", "200")
        type("Date", "2026-01-30")
        // Opens the picker; waitForIdle lets it start before pickPngInPicker answers it with a
        // PNG.
        compose.onNodeWithText("Attach deposit receipt (optional)").performClick()
        compose.waitForIdle()
        pickPngInPicker(scenario)
        compose.waitForText("1 file attached")
        compose.onNodeWithText("Save").performClick()
        snackbar("Contribution logged")
        compose.waitForText("৳200")
        // One contribution moves a month-end due date on by one month, clamped to the shorter next
        // month's last day.
        compose.onNodeWithText("Next: 28 Feb 2026").assertExists()
        // The joins tie the entry to its transaction and that transaction's category. single()
        // fails unless exactly one entry matches, so this proves the contribution wrote both an
        // entry and an expense transaction marked savings_entry.
        val (proof, txCategory) = Backend.query(
            "select e.proof_path, c.name from savings_entries e join transactions t on t.id = e.transaction_id " +
                "join categories c on c.id = t.category_id where e.user_id = ? and e.amount = 200 and e.date = '2026-01-30' " +
                "and t.amount = 200 and t.type = 'expense' and t.source_type = 'savings_entry'", uid,
        ) { it.getString(1) to it.getString(2) }.single()
        assertEquals("Savings", txCategory)
        // The proof_path stored on the entry must name an object in the receipts bucket, which
        // shows the picked file was uploaded.
        assertEquals(1, Backend.query("select 1 from stub.objects where bucket = 'receipts' and path = ?", proof) { 1 }.size)
        assertEquals("2026-02-28", Backend.query("select next_due_date::text from savings_plans where user_id = ?", uid) { it.getString(1) }.single())

        // The plan's delete icon is found by its content description; the confirming button is
        // then found by its text.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete this plan?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        snackbar("Plan removed")
        compose.onNodeWithText("No plans yet.").assertExists()
        assertEquals(0, Backend.query("select 1 from savings_plans where user_id = ?", uid) { 1 }.size)

        // The account row is described by its name; tapping it offers Delete.
        compose.onNodeWithContentDescription("Pocket").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Account removed")
        // The snackbar shows before the row is gone, so the test waits for the name to disappear.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Pocket").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, Backend.query("select 1 from savings_accounts where user_id = ?", uid) { 1 }.size)
    }

    /** A monthly plan advances one month per entry, clamped at month ends; a one-time plan completes. */
    @Test
    fun planAdvanceAtMonthEnds() {
        val uid = Backend.userId(Backend.signedInUser())
        // addSavingsEntry takes the plan's type and current due date from the caller, so each call
        // passes the date the previous one produced.
        runBlocking {
            val account = Repository.insertSavingsAccount(name = "Bank")
            val monthly = Repository.insertSavingsPlan(savingsAccountId = account.id, type = "monthly", amount = 100.0, nextDueDate = "2024-01-31")
            val once = Repository.insertSavingsPlan(savingsAccountId = account.id, type = "one_time", amount = 900.0, nextDueDate = null)
            Repository.addSavingsEntry(planId = monthly.id, planType = "monthly", planNextDueDate = "2024-01-31", amount = 100.0, date = "2024-01-31", proofPath = null)
            // Worked case: a due date on the 31st, in a leap year's January, is clamped to the
            // 29th of February.
            assertEquals("2024-02-29", due(monthly.id))
            Repository.addSavingsEntry(planId = monthly.id, planType = "monthly", planNextDueDate = "2024-02-29", amount = 100.0, date = "2024-02-29", proofPath = null)
            // The next month keeps the 29th and does not go back to the 31st, because each advance
            // starts from the stored, already clamped, day.
            assertEquals("2024-03-29", due(monthly.id))
            Repository.addSavingsEntry(planId = once.id, planType = "one_time", planNextDueDate = null, amount = 900.0, date = "2024-03-01", proofPath = null)
            // A one-time plan ends as completed, with no next due date.
            assertEquals(listOf("completed" to null), Backend.query("select status, next_due_date from savings_plans where id = ?::uuid", once.id) { it.getString(1) to it.getString(2) })
        }
        // Each entry also produced a transaction marked savings_entry; ordering by date gives the
        // amounts in the order they were added.
        assertEquals(
            listOf(100.0, 100.0, 900.0),
            Backend.query("select amount from transactions where user_id = ? and source_type = 'savings_entry' order by date", uid) { it.getDouble(1) },
        )
    }

    /** The balance sums the entries of the account's plans only; plan targets never count. */
    @Test
    fun savingsBalance() {
        // An AppStore built on the bare application context, with its lists filled by hand, so no
        // server load is involved.
        val store = AppStore(ApplicationProvider.getApplicationContext())
        store.savingsPlans += listOf(
            SavingsPlanItem("p1", "a", "monthly", 1000.0, "2026-01-01", "active"),
            SavingsPlanItem("p2", "a", "one_time", 500.0, null, "completed"),
            SavingsPlanItem("p3", "b", "monthly", 70.0, null, "active"),
        )
        store.savingsEntries += listOf(
            SavingsEntryItem("e1", "p1", 50.0, "2026-01-01"),
            SavingsEntryItem("e2", "p1", 25.0, "2026-02-01"),
            SavingsEntryItem("e3", "p2", 10.0, "2026-01-05"),
            SavingsEntryItem("e4", "p3", 99.0, "2026-01-05"),
        )
        // Worked case: account a owns p1 and p2, so 50 + 25 + 10 = 85. The completed plan's entry
        // still counts, and the 1000 and 500 targets do not. b has 99, and an unknown account has
        // 0.
        assertEquals(85.0, store.savingsBalance("a"), 0.0)
        assertEquals(99.0, store.savingsBalance("b"), 0.0)
        assertEquals(0.0, store.savingsBalance("none"), 0.0)
    }

    /**
     * Reads the plan's next due date as ISO text through the ::text cast.
     */
    private fun due(planId: String) =
        Backend.query("select next_due_date::text from savings_plans where id = ?::uuid", planId) { it.getString(1) }.single()
}

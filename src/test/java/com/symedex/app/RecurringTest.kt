/*
 * Holds Steps, the helpers both test classes use, and RecurringTest, which drives the Recurring
 * Expenses screen and checks its server rules. Steps seeds rows with SQL through Backend.query,
 * launches the app, navigates through the More tab and wraps common Compose actions. Its Compose
 * helpers are extensions on ComposeTestRule, so tests bring them into scope with with(Steps). The
 * UI tests check buckets, approve, skip, reschedule and delete against database rows. The last two
 * tests call Repository and recurringBucket directly with fixed dates to pin cycle arithmetic and
 * bucket bounds.
 */
package com.symedex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError
import com.symedex.app.ui.recurringBucket
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Test steps shared by RecurringTest and LoansTest. */
object Steps {
    /** Signs a new user in with one expense category ("Utilities"); returns (user id, category id). */
    fun userWithCategory(): Pair<UUID, UUID> {
        val uid = Backend.userId(Backend.signedInUser())
        val cat = Backend.query(
            "insert into categories(user_id, name, type, color) values (?, 'Utilities', 'expense', '#22AA88') returning id", uid,
        ) { it.getObject(1) as UUID }.single()
        return uid to cat
    }

    /** Launches the app and opens [label] from the More tab. */
    fun ComposeTestRule.openFromMore(label: String): ActivityScenario<MainActivity> {
        // The scenario is returned so that callers such as pickImage can reach the running
        // activity.
        val app = Backend.launch()
        waitForText("More")
        onNodeWithText("More").performClick()
        waitForText(label)
        // Scrolls first because the entry may sit below the visible part of the More list.
        onNodeWithText(label).performScrollTo().performClick()
        return app
    }

    /** Scrolls the screen's list until [text] shows. */
    fun ComposeTestRule.scrollTo(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Replaces the text of the field labelled [label]. */
    fun ComposeTestRule.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Taps the last node showing [text] (a dialog's button over the card's). */
    fun ComposeTestRule.tapLast(text: String) {
        val nodes = onAllNodesWithText(text)
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
    }

    /**
     * Runs a query that must return exactly one row and gives its first column as text; single()
     * throws on zero or several rows, and an SQL null comes back as null.
     */
    fun one(sql: String, vararg args: Any?): String? = Backend.query(sql, *args) { it.getString(1) }.single()

    /**
     * Inserts a recurring expense, monthly at 800 unless told otherwise, and returns its id; cat
     * may be null for a row without a category.
     */
    fun recurring(uid: UUID, cat: UUID?, title: String, due: LocalDate, cycle: String = "monthly", amount: Int = 800): UUID =
        Backend.query(
            "insert into recurring_expenses(user_id, category_id, title, amount, billing_cycle, next_due_date) values (?, ?, ?, ?, ?, ?) returning id",
            uid, cat, title, amount, cycle, due,
        ) { it.getObject(1) as UUID }.single()
}

@RunWith(AndroidJUnit4::class)
class RecurringTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun addRecurringExpense(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        // Due on the 5th two months ahead, outside this month, so the new row lands under later
        // months.
        val due = LocalDate.now().plusMonths(2).withDayOfMonth(5)
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Add recurring expense")
        compose.onNodeWithText("Add recurring expense").performClick()
        compose.type("Title (e.g. House rent, Wifi bill)", "Wifi bill")
        compose.type("Amount (BDT)", "1200")
        compose.onNodeWithText("Select a category").performClick()
        compose.waitForText("Utilities")
        compose.onNodeWithText("Utilities").performClick()
        compose.onNodeWithText("Yearly").performClick()
        compose.type("First due date", due.toString())
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Recurring expense added")
        compose.waitForText("Scheduled for later months (1)")
        val row = Backend.query(
            "select title, amount::float8::text, billing_cycle, next_due_date::text, category_id from recurring_expenses where user_id = ?", uid,
        ) { listOf(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getObject(5)) }.single()
        assertEquals(listOf("Wifi bill", "1200", "yearly", due.toString(), cat), row)
    }

    @Test
    fun bucketsShowOverdueThisMonthAndLater(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        val today = LocalDate.now()
        val monthEnd = today.withDayOfMonth(today.lengthOfMonth())
        // The last day of last month is overdue, the last day of this month falls in this month,
        // and the day after is later.
        recurring(uid, cat, "Old rent", today.withDayOfMonth(1).minusDays(1))
        recurring(uid, cat, "Gym", monthEnd)
        recurring(uid, cat, "Insurance", monthEnd.plusDays(1), "yearly")
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Old rent")
        compose.onNodeWithText("overdue").assertExists()
        compose.scrollTo("Gym")
        // Days left until the month ends choose the badge: 0 shows today, and otherwise, for
        // example, 12 shows 12d.
        val daysLeft = java.time.temporal.ChronoUnit.DAYS.between(today, monthEnd)
        compose.onNodeWithText(if (daysLeft == 0L) "today" else "${daysLeft}d").assertExists()
        // The later-months section starts collapsed, so that row appears only once the section is
        // opened.
        compose.onNodeWithText("Insurance").assertDoesNotExist()
        compose.scrollTo("Scheduled for later months (1)")
        compose.onNodeWithText("Scheduled for later months (1)").performClick()
        compose.scrollTo("Insurance")
        compose.onNodeWithText("Utilities · Yearly · Due", substring = true).assertExists()
    }

    @Test
    fun approveRecordsExpenseAndAdvancesDue(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        // Due on the 1st and paid three days ago. The transaction must carry the paid date, while
        // the due date moves from the old due date.
        val due = LocalDate.now().withDayOfMonth(1)
        val paid = LocalDate.now().minusDays(3)
        val id = recurring(uid, cat, "Internet", due)
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Internet")
        compose.onNodeWithText("Approve").performClick()
        compose.waitForText("Approve Internet")
        compose.type("Amount", "750")
        compose.type("Paid on", paid.toString())
        compose.tapLast("Approve")
        compose.waitForText("Approved — added to transactions")
        compose.waitForText("Done this month (1)")
        compose.onNodeWithText("Done this month (1)").performClick()
        compose.waitForText("Approved ", substring = true)
        compose.onNodeWithText("Internet").assertExists()
        val tx = Backend.query(
            "select type, amount::float8, date::text, category_id, note from transactions where source_type = 'recurring_expense' and source_id = ?", id,
        ) { listOf(it.getString(1), it.getDouble(2), it.getString(3), it.getObject(4), it.getString(5)) }.single()
        assertEquals(listOf("expense", 750.0, paid.toString(), cat, "Internet"), tx)
        // Next due moves one month from the old due date, for example from the 1st of this month
        // to the 1st of next month.
        assertEquals(due.plusMonths(1).toString(), one("select next_due_date::text from recurring_expenses where id = ?", id))
    }

    @Test
    fun skipAdvancesDueWithoutTransaction(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        val due = LocalDate.now()
        val id = recurring(uid, cat, "Water bill", due)
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Water bill")
        compose.onNodeWithText("Skip").performClick()
        compose.waitForText("Skip this cycle of \"Water bill\"?")
        compose.tapLast("Skip")
        compose.waitForText("Skipped this cycle")
        assertEquals(due.plusMonths(1).toString(), one("select next_due_date::text from recurring_expenses where id = ?", id))
        // Skipping writes no transaction for this user.
        assertEquals("0", one("select count(*) from transactions where user_id = ?", uid))
    }

    @Test
    fun rescheduleMovesDueDate(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        val id = recurring(uid, cat, "Phone", LocalDate.now())
        val newDate = LocalDate.now().plusMonths(1).withDayOfMonth(20)
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Phone")
        compose.onNodeWithText("Reschedule").performClick()
        compose.waitForText("New date")
        compose.type("New date", newDate.toString())
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Rescheduled")
        // A date in next month moves the row into the later-months section.
        compose.waitForText("Scheduled for later months (1)")
        assertEquals(newDate.toString(), one("select next_due_date::text from recurring_expenses where id = ?", id))
    }

    @Test
    fun deleteRemovesRecurringExpense(): Unit = with(Steps) {
        val (uid, cat) = userWithCategory()
        recurring(uid, cat, "Newspaper", LocalDate.now())
        compose.openFromMore("Recurring Expenses")
        compose.waitForText("Newspaper")
        // The card's icon has the content description Delete; the dialog's confirm button is then
        // matched by its text.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForText("This stops future occurrences. This can't be undone.")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Recurring expense removed")
        compose.waitForText("No recurring expenses")
        assertEquals("0", one("select count(*) from recurring_expenses where user_id = ?", uid))
    }

    /** The server moves the due date one cycle on; month ends clamp to the shorter month. */
    @Test
    fun cycleAdvanceClampsMonthEnds(): Unit = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        // Each case holds the cycle, the current due date and the expected next one. January 31
        // clamps to February 28, or to 29 in a leap year. A quarter from November 30 lands on
        // February 28, and a yearly step from February 29 gives February 28.
        val cases = listOf(
            Triple("monthly", "2027-01-31", "2027-02-28"),
            Triple("monthly", "2028-01-31", "2028-02-29"),
            Triple("quarterly", "2026-11-30", "2027-02-28"),
            Triple("yearly", "2028-02-29", "2029-02-28"),
        )
        for ((cycle, from, to) in cases) {
            val id = Steps.recurring(uid, null, "Bill $cycle $from", LocalDate.parse(from), cycle).toString()
            // Read before skipping, so this row still holds the old due date. Approving below
            // advances from the skipped date, which shows that the server works from the stored
            // date and not from the row passed in.
            val row = Repository.listRecurringExpenses().single { it.id == id }
            assertEquals(to, Repository.skipRecurringExpense(id).nextDueDate)
            // Approving moves it on once more, from the new date.
            val next = LocalDate.parse(to).plusMonths(mapOf("monthly" to 1L, "quarterly" to 3L, "yearly" to 12L)[cycle]!!)
            assertEquals(next.toString(), Repository.approveRecurringExpense(row, 10.0, from).nextDueDate)
        }
        // Any of the rows just made will do, since a zero amount must be refused.
        val err = runCatching { Repository.approveRecurringExpense(Repository.listRecurringExpenses()[0], 0.0, "2027-01-01") }
        assertEquals("Invalid amount: must be greater than zero", err.exceptionOrNull()!!.friendlyError("?"))
    }

    /** Before this month is overdue, both ends of this month are this_month, after it is later. */
    @Test
    fun recurringBucketBounds() {
        // Mid-February of 2028, a leap year, so this month ends on the 29th.
        val mid = LocalDate.parse("2028-02-15")
        assertEquals("overdue", recurringBucket("2028-01-31", mid))
        assertEquals("this_month", recurringBucket("2028-02-01", mid))
        assertEquals("this_month", recurringBucket("2028-02-29", mid))
        // A timestamp with a time part is judged by its date.
        assertEquals("this_month", recurringBucket("2028-02-29T23:59:00Z", mid))
        assertEquals("later", recurringBucket("2028-03-01", mid))
        // An unreadable date counts as today.
        assertEquals("this_month", recurringBucket("soon", mid))
    }
}

/*
 * Tests monthly budgets against the backend database, both through the Budgets screen and through
 * Repository's budget calls made directly. Each test signs up a new user and seeds categories and
 * transactions through MoneyTestKit. It then compares what the screen shows, or the rows read by
 * targets, with the expected months and amounts. budget() builds each budget to span one calendar
 * month, from its first day to its last.
 */
package com.symedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Monthly budgets per category, their spending, add / edit / delete and the server rules. */
@RunWith(AndroidJUnit4::class)
class BudgetsTest {
    /**
     * The rule starts no activity, because Backend.launch is called only after the data is seeded.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Budgets start on a month's first day, so this value matches the start date of this month's
     * row.
     */
    private val month = LocalDate.now().withDayOfMonth(1)

    /**
     * Rows are ordered by start date so that assertions can compare months in order. The target is
     * read with getInt, so 400.0 compares as 400.
     */
    private fun targets(uid: UUID) = Backend.query(
        "select start_date, target_amount from budgets where user_id = ? order by start_date", uid,
    ) { it.getString(1) to it.getInt(2) }

    /**
     * Goes through Repository as the app does, so the server's rules apply. The end date is the
     * day before the next month's start; for example, a 30-day month's budget ends on day 30.
     */
    private fun budget(cat: UUID, start: LocalDate, target: Double, repeat: Boolean = true) = runBlocking {
        Repository.insertBudget(categoryId = cat.toString(), targetAmount = target, startDate = start.toString(),
            endDate = start.plusMonths(1).minusDays(1).toString(), repeatMonthly = repeat)
    }

    @Test
    fun addEditDeleteBudgets() {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        MoneyTestKit.tx(uid, food, "expense", 120, "market", month)
        // Dated the day before this month starts, so it must not count toward this month: spending
        // shows 120, not 200.
        MoneyTestKit.tx(uid, food, "expense", 80, "older", month.minusDays(1))
        Backend.launch()
        MoneyTestKit.tab(compose, "Budgets")
        compose.waitForText("No budgets")
        // A new budget's spending comes with the refresh that its insert's change event starts.
        compose.waitForRealtime("budgets")

        // Opens the form, picks Food and types the target. The Next month click moves the start
        // forward by one month before Create.
        fun add(target: String, nextMonth: Boolean) {
            compose.onNodeWithText("+ Add").performClick()
            compose.waitForText("New budget")
            compose.onNodeWithText("Select a category").performClick()
            // More than one node can read Food once a budget is listed, so the last match is
            // clicked.
            compose.onAllNodesWithText("Food").onLast().performClick()
            compose.onNodeWithText("Target amount (BDT)").performTextInput(target)
            if (nextMonth) compose.onNodeWithContentDescription("Next month").performClick()
            compose.onNodeWithText("Create").performClick()
        }
        // This month's budget shows what was spent this month only.
        add("400", nextMonth = false)
        compose.waitForText("Budget created")
        // 120 comes from the "market" expense alone, measured against the 400 target.
        compose.waitForText("120.00 spent of 400.00")
        // The stepper moves the new budget to next month; a second one for this month is refused.
        add("400", nextMonth = true)
        // Nothing is dated next month, so next month's budget shows 0 spent.
        compose.waitForText("0.00 spent of 400.00")
        add("300", nextMonth = false)
        // The server refuses a second Food budget for this month, and targets confirms that only
        // the two 400 rows exist.
        compose.waitForText("A budget for that category already exists in that month")
        assertEquals(listOf(month.toString() to 400, month.plusMonths(1).toString() to 400), targets(uid))

        // Edit this month's target for this and future months.
        compose.onAllNodesWithText("Food").onLast().performClick()
        compose.waitForText("Edit budget")
        compose.onNodeWithText("Target amount (BDT)").performTextReplacement("500")
        // "This & future" carries the new target into next month's row as well, so both rows read
        // 500 afterwards.
        compose.onNodeWithText("This & future").performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Budget updated")
        compose.waitForText("120.00 spent of 500.00")
        assertEquals(listOf(month.toString() to 500, month.plusMonths(1).toString() to 500), targets(uid))

        // Delete next month's budget after confirming.
        compose.onAllNodesWithContentDescription("Delete budget").onFirst().performClick()
        compose.waitForText("Delete \"Food\" budget?")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Budget deleted")
        assertEquals(listOf(month.toString() to 500), targets(uid))
    }

    @Test
    fun spentForBudgetIncludesItsEndDate() = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        val other = MoneyTestKit.category(uid, "Rent", "expense")
        val feb = LocalDate.of(2026, 2, 1)
        MoneyTestKit.tx(uid, food, "expense", 10, "first day", feb)
        MoneyTestKit.tx(uid, food, "expense", 20, "last day", LocalDate.of(2026, 2, 28))
        MoneyTestKit.tx(uid, food, "expense", 40, "next month", LocalDate.of(2026, 3, 1))
        MoneyTestKit.tx(uid, food, "income", 80, "refund", LocalDate.of(2026, 2, 10))
        MoneyTestKit.tx(uid, other, "expense", 160, "other category", LocalDate.of(2026, 2, 10))
        // Only Food expenses from the month's first day through its last count, giving 10 + 20 =
        // 30. The next month's 40, the 80 income and the other category's 160 are all left out,
        // which shows the end date is inclusive.
        assertEquals(30.0, Repository.spentForBudget(budget(food, feb, 100.0)), 0.001)
    }

    @Test
    fun duplicateBudgetIsRefused() = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        val rent = MoneyTestKit.category(uid, "Rent", "expense")
        budget(food, month, 100.0)
        val again = runCatching { budget(food, month, 200.0) }.exceptionOrNull()
        // The raw error names the unique key. Passing the message to assertTrue shows it when the
        // check fails.
        assertTrue(again?.message, again?.message?.contains("budgets_user_category_month_key") == true)
        // Moving another budget onto the same category and month is refused with the same message.
        val other = budget(rent, month, 50.0)
        val moved = runCatching {
            // Moving the Rent budget onto Food in the same month is checked for the readable
            // message rather than the key's name.
            Repository.updateBudget(other.id, food.toString(), 50.0, month.toString(), true, false)
        }.exceptionOrNull()
        assertTrue(moved?.message, moved?.message?.contains("A budget for that category already exists in that month") == true)
        // Compared as a set because both rows share a start date. Food stays at 100 and Rent at
        // 50.
        assertEquals(setOf(month.toString() to 100, month.toString() to 50), targets(uid).toSet())
    }

    @Test
    fun repeatingBudgetsRollForwardIntoTheNewMonth() = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        val rent = MoneyTestKit.category(uid, "Rent", "expense")
        // Food repeats at 100 two months back and at 150 last month, and the Rent budget from last
        // month does not repeat.
        budget(food, month.minusMonths(2), 100.0)
        budget(food, month.minusMonths(1), 150.0)
        budget(rent, month.minusMonths(1), 900.0, repeat = false)
        // Listing opens the month: the latest repeating budget is copied, a non-repeating one is not.
        val current = Repository.listBudgets().filter { it.startDate.startsWith(month.toString()) }
        // Only Food is copied, and it takes last month's 150, not the older 100.
        assertEquals(listOf(food.toString() to 150.0), current.map { it.categoryId to it.targetAmount })
        assertEquals(month.plusMonths(1).minusDays(1).toString(), current.single().endDate.take(10))
        // Listing again adds nothing.
        assertEquals(4, Repository.listBudgets().size)
    }

    @Test
    fun updateAppliesToFutureMonthsOnlyWhenAsked() = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val food = MoneyTestKit.category(uid, "Food", "expense")
        // Four budgets run from last month to two months ahead, and rows[1] is this month's.
        val rows = (-1..2).map { budget(food, month.plusMonths(it.toLong()), 100.0) }
        // With the last argument false, only this row changes: 100, 200, 100, 100.
        Repository.updateBudget(rows[1].id, food.toString(), 200.0, month.toString(), true, false)
        assertEquals(listOf(100, 200, 100, 100), targets(uid).map { it.second })
        // With the last argument true, this row and the two later ones become 300 while last month
        // stays at 100. The false fifth argument also reaches those rows, as the repeat_monthly
        // check shows.
        Repository.updateBudget(rows[1].id, food.toString(), 300.0, month.toString(), false, true)
        assertEquals(listOf(100, 300, 300, 300), targets(uid).map { it.second })
        assertEquals(listOf(true, false, false, false),
            Backend.query("select repeat_monthly from budgets where user_id = ? order by start_date", uid) { it.getBoolean(1) })
    }
}

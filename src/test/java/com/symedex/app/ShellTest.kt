/*
 * Declares two helpers the test classes share, settle and tab, and tests of the app shell: tab and
 * More-hub navigation with the last route restored on relaunch, the Overview's totals and schedule
 * from seeded rows, AppStore.scheduleItems's window and order, and the snackbar after a category
 * is deleted. The UI tests seed rows with Backend.exec before Backend.launch, so the first load
 * already holds them; scheduleItems is checked on an AppStore filled in memory.
 */
package com.symedex.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.RecurringExpenseItem
import com.symedex.app.ui.SavingsAccountItem
import com.symedex.app.ui.SavingsPlanItem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Waits for [check], letting the UI and the app's coroutines run in between (waitUntil alone may not). */
fun ComposeTestRule.settle(timeoutMs: Long = 10_000, check: () -> Boolean) {
    // The check runs before any wait, so a condition that already holds returns at once. Between
    // checks, waitForIdle and a 50 ms sleep let other threads progress; past the deadline an
    // AssertionError is thrown.
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        waitForIdle(); Thread.sleep(50)
    }
}

/** The bottom tab labelled [label]. */
fun tab(label: String) = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasContentDescription(label)

/** Navigation, the Overview's numbers and the snackbar; the schedule's window and order. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    // ISO date the given number of days from today; negative values give past dates.
    private fun day(offset: Long) = LocalDate.now().plusDays(offset).toString()

    /** Tabs, the More hub to its six sections with Back, and the last route reopened on relaunch. */
    @Test
    fun tabsMoreHubBackAndLastRoute() {
        Backend.signedInUser()
        val first = Backend.launch()
        compose.waitForText("SAFE TO SPEND")
        // Each tab maps to a text only its screen shows; top-level tabs show no Back button.
        mapOf("Transactions" to "Transactions", "Budgets" to "Budgets", "Settings" to "Sign out", "Home" to "SAFE TO SPEND").forEach { (label, shows) ->
            compose.onNode(tab(label)).performClick()
            compose.waitForText(shows)
            compose.onNodeWithContentDescription("Back").assertDoesNotExist()
        }
        compose.onNode(tab("More")).performClick()
        compose.waitForText("Every part of Money Manager in one place.")
        // Each More section must open a screen with Back that returns to the hub.
        listOf("Categories", "Savings", "Recurring Expenses", "Loans", "Wishlist", "Reports").forEach { label ->
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.settle { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Every part of Money Manager in one place.").assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Every part of Money Manager in one place.")
        }
        compose.onNodeWithText("Wishlist").performScrollTo().performClick()
        compose.waitForText("Things you're saving up for")
        // After a close and relaunch, the last route opens again.
        first.close()
        Backend.launch()
        // Reopened on the wishlist, with nothing beneath it: Back goes to the More hub.
        compose.waitForText("Things you're saving up for")
        compose.onNodeWithText("Every part of Money Manager in one place.").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Every part of Money Manager in one place.")
    }

    /** The Overview's numbers and lists, computed from the user's rows. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun overviewShowsNumbersFromTheLists() {
        val uid = Backend.userId(Backend.signedInUser())
        Backend.exec("insert into public.categories(user_id, name, type) values (?, 'Food', 'expense'), (?, 'Salary', 'income')", uid, uid)
        // One transaction per category: 1000 of income noted Pay and 250 of expense.
        Backend.exec("insert into public.transactions(user_id, category_id, type, amount, note, date) select ?, id, " +
            "case when type = 'income' then 'income' else 'expense' end, case when type = 'income' then 1000 else 250 end, " +
            "case when type = 'income' then 'Pay' else 'Groceries' end, current_date from public.categories where user_id = ?", uid, uid)
        // Loans: one given, due in three days, and one taken with 120 remaining, due in five.
        Backend.exec("insert into public.loans(user_id, person_name, type, total_amount, remaining_amount, scheduled_date) values " +
            "(?, 'Ana', 'given', 300, 300, current_date + 3), (?, 'Bob', 'taken', 500, 120, current_date + 5)", uid, uid)
        // Bills due two days ago, in ten days and in thirty.
        Backend.exec("insert into public.recurring_expenses(user_id, title, amount, next_due_date) values " +
            "(?, 'Rent', 80, current_date - 2), (?, 'Internet', 15, current_date + 10), (?, 'Gym', 30, current_date + 30)", uid, uid, uid)
        Backend.launch()
        compose.waitForText("Payment to Bob")
        // 750 matches the 1000 of income less the 250 of expense.
        compose.waitForText("৳750")
        // The 120 still owed appears at least twice on the Overview.
        compose.onAllNodesWithText("৳120")[1].assertExists()
        listOf("৳750", "৳300", "3", "Pay", "Rent", "Payment to Bob", "Internet").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Day offsets of the listed items; the given loan and the bill thirty days out are absent.
        listOf(" · -2d", " · 5d", " · 10d").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        compose.onNodeWithText("Gym").assertDoesNotExist()
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // Order on screen follows the days: the overdue bill, then the loan due in five, then the
        // bill due in ten.
        assert(top("Rent") < top("Payment to Bob") && top("Payment to Bob") < top("Internet"))
    }

    /** Schedule items: overdue first, then soonest; up to 14 days out; only what is owed or planned. */
    @Test
    fun scheduleItemsWindowAndOrder() {
        val store = AppStore(ApplicationProvider.getApplicationContext())
        // days sets both the due date and the item's day count.
        fun bill(id: String, days: Long) = RecurringExpenseItem(id, null, "", id, 1.0, "Monthly", day(days), days.toInt())
        // 15 falls outside the 14-day window and 14 is the last day inside it; overdue bills of
        // any age stay.
        store.recurringExpenses.addAll(listOf(bill("later", 15), bill("edge", 14), bill("overdue", -2), bill("long-overdue", -40)))
        // Only the taken, unsettled loan is owed; the given and the settled loans drop out.
        store.loans.addAll(listOf(
            LoanItem("owe", "Bob", given = false, total = 500.0, remaining = 120.0, due = day(5)),
            LoanItem("lent", "Ana", given = true, total = 300.0, remaining = 300.0, due = day(1)),
            LoanItem("paid", "Cy", given = false, total = 50.0, remaining = 0.0, due = day(1), settled = true),
        ))
        store.savingsAccounts.add(SavingsAccountItem("acc", "Rainy day", "BDT"))
        // Of the plans, only the active monthly one is scheduled; the one-time and paused plans
        // drop out.
        store.savingsPlans.addAll(listOf(
            SavingsPlanItem("plan", "acc", "monthly", 20.0, day(1), "active"),
            SavingsPlanItem("once", "acc", "one_time", 20.0, day(1), "active"),
            SavingsPlanItem("paused", "acc", "monthly", 20.0, day(1), "paused"),
        ))
        val items = store.scheduleItems()
        // Overdue items first, oldest first, then upcoming ones by days.
        assertEquals(listOf("long-overdue", "overdue", "plan", "owe", "edge"), items.map { it.id })
        assertEquals(listOf(-40, -2, 1, 5, 14), items.map { it.days })
        assertEquals(listOf("Payment to Bob", "Save to Rainy day"), listOf(items[3].title, items[2].title))
        // A loan item's amount is its remaining balance, not its total.
        assertEquals(120.0, items[3].amount, 0.0)
        // A negative window keeps only the overdue items.
        assertEquals(listOf("long-overdue", "overdue"), store.scheduleItems(withinDays = -1).map { it.id })
    }

    /** A store action's outcome shows in the snackbar (deleting a category). */
    @Test
    fun actionOutcomeShowsInSnackbar() {
        val uid = Backend.userId(Backend.signedInUser())
        Backend.exec("insert into public.categories(user_id, name, type) values (?, 'Travel', 'expense')", uid)
        Backend.launch()
        compose.waitForText("SAFE TO SPEND")
        compose.onNode(tab("More")).performClick()
        compose.onNodeWithText("Categories").performClick()
        compose.waitForText("Travel")
        compose.onNodeWithContentDescription("Delete Travel").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Category deleted")
        // The snackbar can appear before the delete reaches the database, so the row's removal is
        // polled.
        compose.settle { Backend.query("select 1 from public.categories where user_id = ?", uid) { 1 }.isEmpty() }
    }
}

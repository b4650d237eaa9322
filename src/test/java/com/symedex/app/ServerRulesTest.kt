/*
 * Makes Repository calls the server should refuse and compares the text friendlyError makes of
 * each refusal. shown turns the exception into that text and fails the test if the call succeeds.
 * All calls run as one signed-in user, except the last, which runs after sign-out.
 */
package com.symedex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** The RPC functions' refusals, through Repository as the app calls them, as the app shows them. */
@RunWith(AndroidJUnit4::class)
class ServerRulesTest {
    /** What the app shows for the failure of [call] (friendlyError with a fallback no refusal matches). */
    private fun shown(call: suspend () -> Unit): String {
        try {
            runBlocking { call() }
        } catch (e: Exception) {
            // The fallback carries the raw message, so a refusal friendlyError does not map shows
            // in the assertion as "unknown: " plus the server's text.
            return e.friendlyError("unknown: ${e.message}")
        }
        fail("the server accepted the call")
        // fail throws, so this line is not reached; it only gives the function an end that
        // type-checks as String.
        error("unreachable")
    }

    @Test
    fun rpcRefusalsReachTheUserAsServerMessages() = runBlocking<Unit> {
        Backend.signedInUser()
        val today = LocalDate.now().toString()
        // Returns a suspend lambda, so the same builder can run inside shown or directly; every
        // call gets a fresh random id and uses today for both dates.
        fun loan(given: Boolean, amount: Double, funding: String = "cash", categoryId: String? = null) =
            suspend { Repository.createLoan(UUID.randomUUID().toString(), "Rahim", given, amount, today, funding, categoryId, today) }

        assertEquals("Invalid amount: must be greater than zero", shown { loan(true, 0.0)() })
        val food = Repository.insertCategory(name = "Food", type = "expense")
        // A loan given out with purchase funding is refused; only a taken loan may fund a
        // purchase.
        assertEquals("Only a loan you took can fund a purchase", shown { loan(true, 500.0, "purchase", food.id)() })
        // A taken cash loan is accepted and its returned loan is used for the payment checks.
        val taken = loan(false, 500.0)()
        assertEquals("Invalid amount: must be greater than zero", shown { Repository.recordLoanPayment(taken, -5.0) })
        // Same loan with a random id, which matches no row.
        assertEquals("Loan not found", shown { Repository.recordLoanPayment(taken.copy(id = UUID.randomUUID().toString()), 5.0) })

        // Moving a budget into a month that already has one for its category.
        val month = LocalDate.now().withDayOfMonth(1)
        val next = month.plusMonths(1)
        // Food gets a budget in this month and another in the next; moving the later one into this
        // month collides with the first.
        Repository.insertBudget(categoryId = food.id, targetAmount = 100.0, startDate = "$month",
            endDate = "${month.plusMonths(1).minusDays(1)}", repeatMonthly = false)
        val later = Repository.insertBudget(categoryId = food.id, targetAmount = 200.0, startDate = "$next",
            endDate = "${next.plusMonths(1).minusDays(1)}", repeatMonthly = false)
        assertEquals("A budget for that category already exists in that month",
            shown { Repository.updateBudget(later.id, food.id, 200.0, "$month", repeatMonthly = false, applyToFuture = false) })

        // After sign-out the delete has no user, and the server refuses it before doing anything
        // else.
        Backend.signOut()
        assertEquals("Unauthorized: user must be authenticated", shown { Repository.deleteBudget(later.id) })
    }
}

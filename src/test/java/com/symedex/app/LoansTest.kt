/*
 * Drives the Loans screen end to end under Robolectric and checks both what the UI shows and the
 * rows the backend database holds afterwards. Each UI test signs a user in through Backend, seeds
 * loans with SQL through loan(), opens the screen from the More tab with Steps.openFromMore, and
 * acts through Compose semantics. It then reads the stored rows back with loanRow or Steps.one.
 * Three tests skip the UI and call Repository directly inside runBlocking to pin server rules:
 * overpayment settling, zero amounts and purchase funding. pickImage answers the most recently
 * started activity for result, so it must run right after a tap that opens the image picker.
 */
package com.symedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoansTest {
    /**
     * An empty compose rule launches no activity itself; each test starts the app through
     * openFromMore, and the rule then works on whatever activity is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Inserts one loan row directly and returns its generated id. Remaining defaults to the total,
     * so an untouched loan reads as fully outstanding, and the due date defaults to 30 days ahead.
     * The returning clause gives one row, which single() insists on.
     */
    private fun loan(
        uid: UUID, person: String, type: String = "given", total: Int = 1000, remaining: Int = total,
        status: String = "active", email: String? = null, due: LocalDate = LocalDate.now().plusDays(30),
    ): UUID = Backend.query(
        "insert into loans(user_id, person_name, person_email, type, total_amount, remaining_amount, scheduled_date, status) values (?, ?, ?, ?, ?, ?, ?, ?) returning id",
        uid, person, email, type, total, remaining, due, status,
    ) { it.getObject(1) as UUID }.single()

    /** Answers the image picker the app just opened with a small PNG. */
    private fun pickImage(app: ActivityScenario<MainActivity>) {
        // This URI matches no real provider; registering an input stream supplier for it on the
        // shadow content resolver is what lets the app read the PNG when it opens the URI.
        val uri = Uri.parse("content://com.symedex.test/photo.png")
        // An 8 by 8 RGB image is encoded to PNG in memory, so the app receives real, decodable
        // image bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
            // Takes the picker intent the app launched, then replies with RESULT_OK and the URI as
            // data, as if the user had chosen a file.
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waiting for the attachment notice keeps the next tap from running before the app has
        // taken the file.
        compose.waitForText("file attached", substring = true)
    }

    /**
     * Returns remaining amount, status and due date for one loan. The float8 and text casts give
     * plain Double and String values that compare directly with Kotlin literals in assertEquals.
     */
    private fun loanRow(id: Any) = Backend.query(
        "select remaining_amount::float8, status, scheduled_date::text from loans where id = ?", id,
    ) { listOf(it.getDouble(1), it.getString(2), it.getString(3)) }.single()

    @Test
    fun addLentLoanWithPhotoMovesCashOut(): Unit = with(Steps) {
        // signedInUser gives the account's email, which userId turns into the id the loans rows
        // carry.
        val uid = Backend.userId(Backend.signedInUser())
        // The given date is two days back, distinct from both today and the due date, so the
        // assertions can tell which date each stored column took.
        val given = LocalDate.now().minusDays(2)
        val due = LocalDate.now().plusDays(40)
        val app = compose.openFromMore("Loans")
        compose.waitForText("No loans here")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Add loan")
        compose.type("Person or lender", "Rahim")
        compose.type("Amount (BDT)", "5000")
        compose.type("Date given", given.toString())
        compose.type("Repayment due date", due.toString())
        compose.onNodeWithText("Attach promissory note (optional)").performScrollTo().performClick()
        pickImage(app)
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Loan added")
        // The Given tab header sums what remains on given loans; one new loan of 5000 shows 5,000.
        compose.waitForText("Given (৳5,000)")
        compose.scrollTo("৳5,000 remaining")
        // Reads back this user's only loan. The lambda checks type, total, the default funding of
        // cash and the due date, then hands on the id and the stored proof path.
        val (id, proof) = Backend.query(
            "select id, proof_path, type, total_amount::float8, funding, scheduled_date::text from loans where user_id = ?", uid,
        ) { r ->
            assertEquals(listOf("given", 5000.0, "cash", due.toString()), listOf(r.getString(3), r.getDouble(4), r.getString(5), r.getString(6)))
            r.getObject(1) to r.getString(2)
        }.single()
        // The proof path must match exactly one stored object in the receipts bucket of the
        // storage stub.
        assertEquals("1", one("select count(*) from stub.objects where bucket = 'receipts' and path = ?", proof))
        // Lending cash creates one loan_out transaction for the full amount, dated on the given
        // date rather than the due date.
        assertEquals(
            "loan_out 5000 $given",
            one("select type || ' ' || amount::float8 || ' ' || date from transactions where source_type = 'loan' and source_id = ?", id),
        )
    }

    @Test
    fun tabsShowLentAndBorrowedBalances(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        // Two given loans with 400 and 500 remaining, and one taken loan with 1500 remaining.
        loan(uid, "Anika", total = 1000, remaining = 400)
        loan(uid, "Babul", total = 500)
        loan(uid, "Chitra", type = "taken", total = 2000, remaining = 1500)
        compose.openFromMore("Loans")
        compose.waitForText("Anika")
        // The tab sums remaining amounts, not totals: 400 + 500 = 900.
        compose.onNodeWithText("Given (৳900)").assertExists()
        compose.scrollTo("Babul")
        // Taken loans stay hidden until the Taken tab is chosen.
        compose.onNodeWithText("Chitra").assertDoesNotExist()
        compose.scrollTo("Taken (৳1,500)")
        compose.onNodeWithText("Taken (৳1,500)").performClick()
        compose.waitForText("Chitra")
        compose.onNodeWithText("Anika").assertDoesNotExist()
        compose.scrollTo("৳1,500 remaining")
    }

    @Test
    fun paymentsLowerRemainingAndSettle(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        val id = loan(uid, "Karim", total = 1000)
        val app = compose.openFromMore("Loans")
        compose.waitForText("Karim")
        compose.onNodeWithText("Record payment").performClick()
        // The payment dialog starts from the full 1000 remaining.
        compose.waitForText("Remaining ৳1,000")
        compose.type("Payment amount", "400")
        compose.onNodeWithText("Record").performClick()
        compose.waitForText("৳600 remaining")
        compose.waitForText("Payment recorded")
        // After paying 400 of 1000, the row holds 600 and is still active.
        assertEquals(listOf(600.0, "active"), loanRow(id).take(2))
        compose.onNodeWithText("Record payment").performClick()
        compose.waitForText("Remaining ৳600")
        compose.type("Payment amount", "600")
        compose.onNodeWithText("Attach payment receipt (optional)").performScrollTo().performClick()
        pickImage(app)
        compose.onNodeWithText("Record").performClick()
        compose.waitForText("Settled")
        compose.onNodeWithText("Record payment").assertDoesNotExist()
        // The card settles at once; the server's row follows.
        compose.waitUntil(10_000) { loanRow(id)[1] == "settled" }
        // A payment of 600 against 600 remaining leaves exactly 0.
        assertEquals(0.0, loanRow(id)[0])
        // Rows ordered by created_at, so index 1 is the second payment, the one that carries the
        // receipt.
        val payments = Backend.query("select amount::float8, proof_path from loan_payments where loan_id = ? order by created_at", id) {
            it.getDouble(1) to it.getString(2)
        }
        assertEquals(listOf(400.0, 600.0), payments.map { it.first })
        assertEquals("1", one("select count(*) from stub.objects where path = ?", payments[1].second))
        // Both payments are loan_in, so min(type) is that type, and the sum is 400 + 600 = 1000.
        assertEquals("loan_in 1000", one("select min(type) || ' ' || sum(amount)::float8 from transactions where source_type = 'loan_payment' and source_id = ?", id))
    }

    @Test
    fun rescheduleMovesDueDate(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        val id = loan(uid, "Dipu")
        val newDate = LocalDate.now().plusDays(90)
        compose.openFromMore("Loans")
        compose.waitForText("Dipu")
        compose.onNodeWithText("Reschedule").performClick()
        compose.waitForText("New date")
        compose.type("New date", newDate.toString())
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Rescheduled")
        // The card writes the date as d MMM yyyy with US month names; for example, 2028-03-05
        // shows as 5 Mar 2028.
        compose.waitForText("Due " + newDate.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.US)))
        assertEquals(newDate.toString(), loanRow(id)[2])
    }

    @Test
    fun deleteAsksFirst(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        loan(uid, "Emon")
        compose.openFromMore("Loans")
        compose.waitForText("Emon")
        compose.onNodeWithContentDescription("Delete loan for Emon").performClick()
        compose.waitForText("Delete loan with \"Emon\"?")
        // Cancelling must leave both the card and the database row in place.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Emon").assertExists()
        assertEquals("1", one("select count(*) from loans where user_id = ?", uid))
        compose.onNodeWithContentDescription("Delete loan for Emon").performClick()
        compose.waitForText("Delete loan with \"Emon\"?")
        // After confirming, the list shows its empty state and the row is gone.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Loan deleted")
        compose.waitForText("No loans here")
        assertEquals("0", one("select count(*) from loans where user_id = ?", uid))
    }

    @Test
    fun voidClosesLentLoan(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        val id = loan(uid, "Farid", total = 700, remaining = 300)
        compose.openFromMore("Loans")
        compose.waitForText("Farid")
        // The void control's content description is the bare person name, so this tap voids the
        // loan.
        compose.onNodeWithContentDescription("Farid").performClick()
        compose.waitForText("Loan voided — nothing more is expected back")
        compose.waitForText("Settled")
        compose.onNodeWithText("৳0 remaining").assertExists()
        // Voiding takes remaining from 300 to 0 and marks the loan settled, which is the same end
        // state as a full payment.
        assertEquals(listOf(0.0, "settled"), loanRow(id).take(2))
    }

    @Test
    fun openLoanScreen(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        loan(uid, "Gazi", type = "taken", total = 1200, remaining = 200)
        compose.openFromMore("Loans")
        compose.waitForText("Taken (৳200)")
        // The seeded loan is taken, so it shows only on the Taken tab, whose header sums 200
        // remaining.
        compose.onNodeWithText("Taken (৳200)").performClick()
        compose.waitForText("Gazi")
        compose.onNodeWithText("Gazi").performClick()
        // The opened loan screen shows how the money came in, here cash, and the original total of
        // 1,200 rather than the 200 remaining.
        compose.scrollTo("How did you receive it?")
        compose.onNodeWithText("Cash in hand").assertExists()
        compose.onNodeWithText("৳1,200").assertExists()
    }

    @Test
    fun reminderNeedsEmailOnFile(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        // Only the first loan has an email on file; the second is seeded without one.
        val withEmail = loan(uid, "Hasan", email = "hasan@example.com")
        loan(uid, "Imran")
        compose.openFromMore("Loans")
        compose.waitForText("Hasan")
        compose.onNodeWithContentDescription("Send reminder email to Hasan").performClick()
        compose.waitForText("Reminder email sent to Hasan")
        // A sent reminder is logged with the address it went to.
        assertEquals("hasan@example.com", one("select person_email from loan_reminders_log where loan_id = ?", withEmail))
        compose.scrollTo("Imran")
        compose.onNodeWithContentDescription("Send reminder email to Imran").performClick()
        compose.waitForText("No email on file for Imran")
        // The refused reminder adds no log row, so the count stays at 1.
        assertEquals("1", one("select count(*) from loan_reminders_log where user_id = ?", uid))
    }

    /** A payment over what remains brings it to 0 and settles the loan; zero is refused. */
    @Test
    fun paymentOverRemaining(): Unit = runBlocking {
        val uid = Backend.userId(Backend.signedInUser())
        val id = loan(uid, "Jamal", total = 500, remaining = 300).toString()
        // Fetches the loan fresh and pays 450 against 300 remaining; the returned loan carries the
        // updated amount and status.
        val after = Repository.recordLoanPayment(Repository.getLoan(id), 450.0)
        assertEquals(0.0 to "settled", after.remainingAmount to after.status)
        // The payment row keeps the full 450 paid, not the 300 owed. The ?::uuid cast is needed
        // because the id is passed as text.
        assertEquals("450", Steps.one("select amount::float8 from loan_payments where loan_id = ?::uuid", id))
        // A zero payment must throw. friendlyError maps the message to the text the user would
        // see, with ? as the fallback.
        val zero = runCatching { Repository.recordLoanPayment(after, 0.0) }.exceptionOrNull()!!
        assertEquals("Invalid amount: must be greater than zero", zero.friendlyError("?"))
    }

    /** Only a borrowed loan can fund a purchase, and only with an expense category; opening moves nothing. */
    @Test
    fun purchaseFundingRule(): Unit = runBlocking {
        val (uid, cat) = Steps.userWithCategory()
        val today = LocalDate.now().toString()
        // Wraps createLoan in runCatching so that each rule violation comes back as a failure. The
        // inner runBlocking is needed because this local function is not suspending. A fresh
        // random id keeps every call distinct.
        fun create(given: Boolean, funding: String, category: String?) = runCatching {
            runBlocking { Repository.createLoan(UUID.randomUUID().toString(), "Kamal", given, 900.0, today, funding, category, today) }
        }
        // given = true means a lent loan, and a lent loan is refused purchase funding.
        assertEquals("Only a loan you took can fund a purchase", create(true, "purchase", cat.toString()).exceptionOrNull()!!.friendlyError("?"))
        assertEquals("Pick an expense category for the purchase", create(false, "purchase", null).exceptionOrNull()!!.friendlyError("?"))
        val bought = create(false, "purchase", cat.toString()).getOrThrow()
        assertEquals("purchase", bought.funding)
        val moved = Backend.query(
            "select type, source_type, category_id from transactions where source_id = ?::uuid order by type", bought.id,
        ) { listOf(it.getString(1), it.getString(2), it.getObject(3)) }
        // Ordered by type, expense sorts before loan_in. A purchase stores an expense in the
        // chosen category plus the incoming loan, both tied to the loan id.
        assertEquals(listOf("expense", "loan_purchase", cat), moved[0])
        assertEquals(listOf("loan_in", "loan"), moved[1].take(2))
        // Opening funding stores the loan alone, with no transaction.
        val opening = create(false, "opening", null).getOrThrow()
        assertEquals("0", Steps.one("select count(*) from transactions where source_id = ?::uuid", opening.id))
        // The two refused calls stored nothing, so only the one valid purchase loan counts here.
        assertEquals("1", Steps.one("select count(*) from loans where user_id = ? and status = 'active' and funding = 'purchase'", uid))
    }

    /** Settled loans offer no payment, reminder or void; only an unsettled lent loan can be voided. */
    @Test
    fun voidAndSettleStates(): Unit = with(Steps) {
        val uid = Backend.userId(Backend.signedInUser())
        // A settled lent loan that has an email on file, to show that an email alone does not
        // bring back the reminder action.
        loan(uid, "Lina", remaining = 0, status = "settled", email = "lina@example.com")
        loan(uid, "Mitu", type = "taken", email = "mitu@example.com")
        compose.openFromMore("Loans")
        compose.waitForText("Lina")
        compose.onNodeWithText("Settled").assertExists()
        compose.onNodeWithText("Record payment").assertDoesNotExist()
        // A settled loan offers neither void nor reminder.
        compose.onNodeWithContentDescription("Lina").assertDoesNotExist()
        compose.onNodeWithContentDescription("Send reminder email to Lina").assertDoesNotExist()
        compose.onNodeWithText("Taken (৳1,000)").performClick()
        compose.waitForText("Mitu")
        compose.onNodeWithText("Active").assertExists()
        compose.onNodeWithText("Record payment").assertExists()
        // A taken loan never offers void, even while active, though its reminder still shows.
        compose.onNodeWithContentDescription("Mitu").assertDoesNotExist()
        compose.onNodeWithContentDescription("Send reminder email to Mitu").assertExists()
    }
}

/*
 * Seeds one category, transaction, loan and bill for the signed-in user and registers
 * MediaStoreStandIn under the MediaStore authority, so each CSV the Reports screen saves becomes a
 * real file under external storage that the test reads back. The export helper finds a card by its
 * description and taps the first Export button laid out below it, so openReports has to run before
 * it. The failure test registers no provider, so the save has nowhere to go. The last test calls
 * reportCsv directly.
 */
package com.symedex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.ui.reportCsv
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The three CSV exports land in Download/MoneyManager, and the status chip tells the outcome. */
@RunWith(AndroidJUnit4::class)
class ReportsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Stand-in for the device's MediaStore: each inserted download is a file under RELATIVE_PATH,
     * which the item's output stream writes.
     */
    class MediaStoreStandIn : ContentProvider() {
        // Numbers the item URIs, so each insert gets its own URI and its own output stream
        // supplier.
        private var count = 0
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The directory is RELATIVE_PATH taken under the external storage root, which is how
            // an app-side "Download/MoneyManager" lands where the test's dir points; values is
            // assumed non-null, and a null throws.
            val dir = File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            dir.mkdirs()
            // Item URIs are the collection URI plus a running number: the first insert returns
            // .../1, the second .../2.
            val item = Uri.withAppendedPath(uri, "${++count}")
            val file = File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            // The shadow resolver hands out a new FileOutputStream on DISPLAY_NAME in that
            // directory whenever the app opens an output stream on this item, so whatever the app
            // writes ends up in that file.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
            return item
        }
        // Query returns no cursor, and update and delete report zero rows changed; the test only
        // needs insert and the stream.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri) = "text/csv"
    }

    /**
     * Each label is waited for before it is tapped because the screens load asynchronously; the
     * Export label marks the Reports screen as ready.
     */
    private fun openReports() {
        compose.waitForText("More")
        compose.onNodeWithText("More").performClick()
        compose.waitForText("Reports")
        compose.onNodeWithText("Reports").performScrollTo().performClick()
        compose.waitForText("↓  Export CSV")
    }

    /** Taps the Export button of the card that [body] describes. */
    private fun export(body: String) {
        // Scrolls the scrollable container until a node with the body text exists, since lazily
        // laid-out cards off screen have no nodes.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(body))
        // The card's button sits below its description, so the body's top y is the threshold for
        // picking the button.
        val below = compose.onNodeWithText(body).fetchSemanticsNode().positionInRoot.y
        val buttons = compose.onAllNodesWithText("↓  Export CSV")
        // Picks the first Export button, in semantics order, whose y is greater than the body's.
        // If none lies below, indexOfFirst gives -1 and the lookup fails the test.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y > below }].performScrollTo().performClick()
    }

    @Test
    fun exportsThreeCsvFiles() {
        val uid = Backend.userId(Backend.signedInUser())
        // The category name holds a comma and the note holds double quotes, so the transaction CSV
        // must quote both fields and double the inner quotes.
        val cat = Backend.query("insert into categories(user_id, name, type) values (?, 'Food, drinks', 'expense') returning id", uid) { it.getObject(1) }.single()
        Backend.exec("insert into transactions(user_id, category_id, type, amount, note, date) values (?, ?, 'expense', 12.5, 'Tea \"chai\"', '2026-03-05')", uid, cat)
        Backend.exec("insert into loans(user_id, person_name, type, total_amount, remaining_amount, scheduled_date) values (?, 'Rahim', 'given', 1000, 400, '2026-04-01')", uid)
        Backend.exec("insert into recurring_expenses(user_id, category_id, title, amount, next_due_date) values (?, ?, 'Rent', 900, '2026-05-01')", uid, cat)
        // Registered before launch, so the app's resolver finds it when the first export runs.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        Backend.launch()
        // Loans load after transactions and bills: the Overview's "owed to me" shows once they have.
        compose.waitForText("৳400")
        openReports()
        // Matches the RELATIVE_PATH the app passes, joined to external storage the same way the
        // provider does it.
        val dir = File(Environment.getExternalStorageDirectory(), "Download/MoneyManager")

        export("All income and expense records with dates.")
        compose.waitForText("transactions.csv saved to Downloads/MoneyManager")
        // Header, then one row: the category is quoted for its comma, and the note is quoted with
        // each inner quote doubled.
        assertEquals(
            "date,type,category,amount,currency,note\n2026-03-05,expense,\"Food, drinks\",12.5,BDT,\"Tea \"\"chai\"\"\"",
            File(dir, "transactions.csv").readText(),
        )
        export("Given, taken and remaining balances.")
        // The loans card lies further down, so the list goes back to its first item before the
        // test waits for the status text.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.waitForText("loans.csv saved to Downloads/MoneyManager")
        // Amounts are written as Doubles (1000 becomes 1000.0), and the due column comes from
        // scheduled_date.
        assertEquals("person,type,total,remaining,due,status\nRahim,given,1000.0,400.0,2026-04-01,active", File(dir, "loans.csv").readText())
        export("Bills, rent, and upcoming renewal dates.")
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.waitForText("recurring-expenses.csv saved to Downloads/MoneyManager")
        // The bill shares the comma-holding category, so that field is quoted again; the cycle
        // reads Monthly although the insert set none.
        assertEquals(
            "title,category,amount,currency,cycle,due\nRent,\"Food, drinks\",900.0,BDT,Monthly,2026-05-01",
            File(dir, "recurring-expenses.csv").readText(),
        )
    }

    /** With nowhere to write (no MediaStore provider), the chip tells why the export failed. */
    @Test
    fun failedExportShowsWhy() {
        // No MediaStore provider is registered in this test.
        Backend.signedInUser()
        Backend.launch()
        openReports()
        export("All income and expense records with dates.")
        // Matched as a substring because the reason after the prefix comes from the exception.
        compose.waitForText("Export failed: ", substring = true)
        assertEquals(false, File(Environment.getExternalStorageDirectory(), "Download/MoneyManager/transactions.csv").exists())
    }

    /** Only fields holding a comma, quote or newline are quoted, with inner quotes doubled. */
    @Test
    fun reportCsvQuoting() {
        // Worked case: "b,c" is quoted for its comma, say "hi" for its quotes, which are doubled,
        // and "two\nlines" for its newline. The empty field stays empty between two commas, and
        // rows are joined by \n with no trailing newline.
        assertEquals(
            "a,\"b,c\",\"say \"\"hi\"\"\"\n\"two\nlines\",,plain text",
            reportCsv(listOf(listOf("a", "b,c", "say \"hi\""), listOf("two\nlines", "", "plain text"))),
        )
        // No rows give an empty string, with no header written.
        assertEquals("", reportCsv(emptyList()))
    }
}

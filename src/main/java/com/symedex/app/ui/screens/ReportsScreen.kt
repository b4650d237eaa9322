/*
 * Shows a reports screen with three export cards, for transactions, loans and recurring expenses.
 * Each card's button reads the matching list from the store, builds rows with a header first,
 * turns them into CSV text through reportCsv, and passes that text to saveCsv. saveCsv writes the
 * file through MediaStore into a shared Downloads subfolder. The outcome of the most recent
 * export, success or failure, is kept in a remembered status string that appears as a chip at the
 * top of the list.
 */
package com.symedex.app.ui.screens

import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.components.PageHeader
import com.symedex.app.ui.components.StatusChip
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.reportCsv
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appTextMuted

@Composable
fun ReportsScreen(store: AppStore) {
    val context = LocalContext.current
    // Starts as null, so no chip appears until the first export. Each later export replaces the
    // message.
    var status by remember { mutableStateOf<String?>(null) }
    val s = tr
    // Writes the CSV into Download/MoneyManager and shows the outcome in the status chip.
    fun saveCsv(fileName: String, content: String) {
        // Every Throwable from inserting or writing is caught and turned into the failure text. A
        // null exception message becomes an empty string.
        status = try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/MoneyManager")
            }
            // insert can return null. requireNotNull then throws IllegalArgumentException, which
            // the catch below reports as a failed export.
            val uri = requireNotNull(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
            // use closes the writer even when write throws, so the stream is never left open.
            context.contentResolver.openOutputStream(uri)!!.bufferedWriter().use { it.write(content) }
            s.reports.savedTo(fileName)
        } catch (e: Throwable) {
            s.reports.exportFailed(e.message.orEmpty())
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PageHeader(s.nav.reports, s.reports.subtitle + " " + s.reports.csvNote) }
        // The chip item is added only once status is non-null.
        status?.let { message -> item { StatusChip(message, accent) } }
        item {
            // The lambda is remembered per store, context and strings. It reads store.transactions
            // only when clicked, so each export holds the list as it is at that moment.
            ReportCard(s.reports.transactionsTitle, s.reports.transactionsBody, remember(store, context, s) {{
                val rows = mutableListOf(listOf("date", "type", "category", "amount", "currency", "note"))
                // Amount is written with toString. The currency column is always the fixed text
                // BDT.
                store.transactions.forEach { rows += listOf(it.date, it.type, it.category, it.amount.toString(), "BDT", it.note) }
                saveCsv("transactions.csv", reportCsv(rows))
            }})
        }
        item {
            ReportCard(s.reports.loansTitle, s.reports.loansBody, remember(store, context, s) {{
                val rows = mutableListOf(listOf("person", "type", "total", "remaining", "due", "status"))
                // The booleans become words. For example, given true with settled false gives
                // "given" and "active".
                store.loans.forEach { rows += listOf(it.person, if (it.given) "given" else "taken", it.total.toString(), it.remaining.toString(), it.due, if (it.settled) "settled" else "active") }
                saveCsv("loans.csv", reportCsv(rows))
            }})
        }
        item {
            ReportCard(s.reports.recurringTitle, s.reports.recurringBody, remember(store, context, s) {{
                val rows = mutableListOf(listOf("title", "category", "amount", "currency", "cycle", "due"))
                store.recurringExpenses.forEach { rows += listOf(it.title, it.category, it.amount.toString(), "BDT", it.cycle, it.due) }
                saveCsv("recurring-expenses.csv", reportCsv(rows))
            }})
        }
    }
}


/**
 * Shared card layout: an icon, title and description, then a full-width export button that calls
 * the supplied lambda.
 */
@Composable
private fun ReportCard(title: String, description: String, export: () -> Unit) {
    MoneyCard {
        Text("▤", color = accent, fontSize = 24.sp)
        Spacer(Modifier.height(9.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(description, color = appTextMuted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        OutlineAction(tr.reports.export, export, Modifier.fillMaxWidth())
    }
}

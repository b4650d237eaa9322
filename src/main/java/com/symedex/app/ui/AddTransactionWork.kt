package com.symedex.app.ui

import android.net.Uri
import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json

// addTransaction — upload the picked proof, then persist the transaction,
// queueing the insert when the remote call fails.

internal suspend fun AppStore.addTransactionWork(
    income: Boolean,
    proofUri: Uri?,
    note: String,
    amount: Double,
    categoryId: String
) {
    val id = UUID.randomUUID().toString()
    val type = if (income) "income" else "expense"
    val date = LocalDate.now().toString()
    // The upload runs before the transaction is stored and yields its proof URL.
    val proofUrl = uploadAttachment("receipts", proofUri)

    // An unknown categoryId yields an empty category name.
    val categoryName = categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
    // Optimistic insert so the transaction shows up in the list immediately.
    val newTransaction =
        TransactionItem(
            id = id,
            category = categoryName,
            note = note,
            amount = amount,
            income = income,
            date = date,
            proofPath = proofUrl,
            categoryId = categoryId,
            createdAt = OffsetDateTime.now().toString()
        )
    // Index 0 puts the newest transaction first.
    transactions.add(0, newTransaction)
    db.transactionCacheDao().insertAll(listOf(newTransaction.toCache()))

    try {
        Repository.insertTransaction(id, categoryId, type, amount, note, date, proofPath = proofUrl)
        // A refused attachment keeps its own "Saved, but ..." message.
        if (proofUri == null || proofUrl != null) lastMessage = s.msg.transactionAdded
    } catch (e: Exception) {
        // The queued op carries the already-uploaded proof URL and the same id and date, so
        // replaying it needs no second upload.
        val payload =
            Json.encodeToString(
                AddTransactionOp.serializer(),
                AddTransactionOp(id, categoryId, type, amount, note, date, proofUrl)
            )
        enqueue(OpType.ADD_TRANSACTION, payload)
        lastMessage = s.msg.savedOffline
    }
}

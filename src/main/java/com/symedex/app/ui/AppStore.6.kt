package com.symedex.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.media.ImageCompressor
import com.symedex.app.data.remote.ApiRefusedException
import com.symedex.app.data.remote.Repository
import com.symedex.app.data.remote.TransactionRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds categories and transactions as Compose snapshot lists, so the UI recomposes on change, and
 * mirrors each list into the local cache.
 */
class AppStore(application: Application) : AndroidViewModel(application) {
    private val db: AppDatabase
    private val transactionRowsById: MutableMap<String, TransactionRow>
    val categories: SnapshotStateList<CategoryItem> = mutableStateListOf()
    private val transactions = mutableStateListOf<TransactionItem>()

    /**
     * Compress a picked image and upload it to the given bucket, returning the
     * stored path. Never throws: on failure the reason is shown as the last
     * message and null is returned.
     */
    private suspend fun uploadAttachment(bucket: String, uri: Uri?): String? {
        // No picked image is not an error: returns null without touching lastMessage.
        if (uri == null) return null
        return runCatching {
            // Compression runs on the Default dispatcher so image decoding stays off the caller's
            // thread.
            val image = withContext(Dispatchers.Default) {
                ImageCompressor.compress(getApplication<Application>().contentResolver, uri)
            }
            Repository.uploadFile(bucket, image.bytes, image.contentType)
        }.onFailure { e ->
            // Tell the user why the image was refused.
            lastMessage = when (e) {
                is ApiRefusedException -> e.message
                is ImageCompressor.UnsupportedImageException -> s.msg.imagesOnly
                else -> s.msg.attachmentFailed
            }
        }.getOrNull()
    }

    private suspend fun refreshCategories() {
        val items = Repository.listCategories()
            .map { CategoryItem(id = it.id, name = it.name, type = it.type, color = it.color) }
        categories.clear()
        categories.addAll(items)
        db.categoryCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addCategory(name: String, type: String, color: String?, onCreated: (CategoryItem) -> Unit = {}) {
        viewModelScope.launch {
            runCatching {
                Repository.addCategory(name, type, color)
            }.onSuccess { created ->
                val item = CategoryItem(id = created.id, name = created.name, type = created.type, color = created.color)
                categories.add(item)
                db.categoryCacheDao().insertAll(listOf(item.toCache()))
                onCreated(item)
                lastMessage = s.msg.categoryAdded
            }.onFailure {
                // Queue the op so it is sent once the server is reachable again.
                enqueue(
                    "add_category",
                    Json.encodeToString(AddCategoryOp(name = name, type = type, color = color)),
                )
                // Nothing is added to categories here; the category appears only after the queued
                // op is synced and the list refreshed.
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun updateCategory(id: String, name: String, color: String?) {
        viewModelScope.launch {
            val idx = categories.indexOfFirst { it.id == id }
            // An unknown id changes nothing and queues nothing.
            if (idx < 0) return@launch
            // Optimistic local update — works offline too.
            categories[idx] = categories[idx].copy(name = name, color = color)
            // Cached before the server call so the local edit survives a restart even if the call
            // fails.
            db.categoryCacheDao().insertAll(listOf(categories[idx].toCache()))
            try {
                Repository.updateCategory(id, name, color)
                lastMessage = s.msg.categoryUpdated
            } catch (e: Exception) {
                // Offline: queue the rename for a later sync.
                enqueue("update_category", Json.encodeToString(UpdateCategoryOp(id, name, color)))
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun deleteCategory(id: String) {
        viewModelScope.launch {
            // Removed before the server call and not restored if it fails.
            categories.removeAll { it.id == id }
            // Rewrites the whole cache from the remaining list so both stay identical.
            db.categoryCacheDao().replaceAll(categories.map { it.toCache() })
            try {
                Repository.deleteCategory(id)
                lastMessage = s.msg.categoryDeleted
            } catch (e: Exception) {
                // Offline: the category is already removed locally, queue the delete.
                enqueue("delete_category", Json.encodeToString(DeleteCategoryOp(id)))
                lastMessage = s.msg.categoryDeleteQueued
            }
        }
    }

    // ===== Transactions =====

    private suspend fun refreshTransactions() {
        val transactionRows = Repository.listTransactions()
        // Cleared before refilling so rows no longer returned by the server do not linger.
        transactionRowsById.clear()
        transactionRows.forEach { transactionRowsById[it.id] = it }
        val items = transactionRows.map {
            TransactionItem(
                id = it.id,
                category = it.categories?.name.orEmpty(),
                detail = it.note.orEmpty(),
                amount = it.amount,
                income = it.type == "income" || it.type == "loan_in",
                dateLabel = it.date.take(10),
                proofPath = it.proofPath,
                categoryId = it.categoryId,
                createdAt = it.createdAt ?: it.date,
                type = it.type,
                sourceType = it.sourceType,
            )
        }
        transactions.clear()
        transactions.addAll(items)
        db.transactionCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addTransaction(
        categoryId: String,
        note: String,
        amount: Double,
        income: Boolean,
        proofUri: Uri? = null,
    ) {
        viewModelScope.launch {
            // This path only produces income or expense, never loan types.
            val txType = if (income) "income" else "expense"
            try {
                // Upload failure yields null rather than throwing, so the transaction is still
                // sent, with no proof path.
                val proofPath = uploadAttachment("proofs", proofUri)
                Repository.addTransaction(
                    type = txType, categoryId = categoryId, amount = amount,
                    note = note, proofPath = proofPath,
                )
                // Reloads the full list rather than inserting locally, so the new row carries the
                // server-assigned id.
                refreshTransactions()
                lastMessage = s.msg.transactionAdded
            } catch (e: Exception) {
                // Offline: queue the transaction for a later sync.
                enqueue(
                    "add_transaction",
                    Json.encodeToString(
                        AddTransactionOp(
                            type = txType,
                            categoryId = categoryId,
                            amount = amount,
                            note = note,
                        ),
                    ),
                )
                lastMessage = s.msg.savedOffline
            }
        }
    }

}

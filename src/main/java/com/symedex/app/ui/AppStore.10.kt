package com.symedex.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.LoanRow
import com.symedex.app.data.remote.Repository
import com.symedex.app.data.remote.WishlistRow
import com.symedex.app.ui.i18n.friendlyError
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppStore(application: Application) : AndroidViewModel(application) {

    val loans = mutableStateListOf<LoanItem>()
    val wishlist = mutableStateListOf<WishlistItem>()

    private lateinit var db: AppDatabase
    private lateinit var loanRowsById: MutableMap<String, LoanRow>
    private lateinit var wishlistRowsById: MutableMap<String, WishlistRow>

    // Remove a loan locally and from the cache, then delete it on the server; if that
    // fails, queue the delete in the outbox and announce the loan as deleted offline
    fun deleteLoan(id: String) {
        viewModelScope.launch {
            // The loan leaves the list and cache before the server call, so the screen doesn't
            // wait on the network, and a failed delete doesn't bring it back.
            loans.removeAll { it.id == id }
            loanRowsById.remove(id)
            // The whole cache is rewritten from the remaining list instead of deleting one entry.
            db.loanCacheDao().replaceAll(loans.map { it.toCache() })
            try {
                Repository.deleteLoan(id)
                setLastMessage(getS().msg.loanDeleted)
            } catch (e: Exception) {
                enqueue("delete_loan", Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                setLastMessage(getS().msg.deletedOffline)
            }
        }
    }

    // Reschedule a loan to a new date
    fun rescheduleLoan(id: String, newDate: String) {
        viewModelScope.launch { runRescheduleLoan(id, newDate) }
    }

    // Send a reminder for a loan to the loan's person. Tells the user when no
    // e-mail address is known or when the reminder has failed
    fun sendReminder(id: String) {
        viewModelScope.launch {
            try {
                // A cached row is used when present. If the server lookup fails, the catch shows
                // reminderFailed.
                val row = loanRowsById[id] ?: Repository.getLoan(id)

                // Null and blank addresses both stop here, before anything is sent.
                if (row.personEmail.isNullOrBlank()) {
                    setLastMessage(getS().msg.noEmail(row.personName))
                    return@launch
                }

                Repository.sendLoanReminder(row)
                setLastMessage(getS().msg.reminderSent(row.personName))
            } catch (e: Exception) {
                setLastMessage(friendlyError(e, getS().msg.reminderFailed))
            }
        }
    }

    // Re-query the server for un-cancelled wishlist rows and rebuild the in-memory
    // wishlist list and its Room cache via replaceAll
    private suspend fun refreshWishlist() {
        val rows = Repository.listWishlist().filter { it.status != "cancelled" }

        // The map is cleared first, so ids the server no longer returns, cancelled ones included,
        // drop out.
        wishlistRowsById.clear()
        rows.forEach { wishlistRowsById[it.id] = it }

        val items = rows.map {
            WishlistItem(
                id = it.id,
                title = it.title,
                estimatedCost = it.estimatedCost,
                priority = if (it.priority.isNotEmpty()) it.priority.replaceFirstChar { c -> c.uppercase() } else it.priority,
                targetDate = it.targetDate ?: "",
                saved = (it.status == "saved"),
                imageUrl = it.imagePath
            )
        }

        wishlist.clear()
        wishlist.addAll(items)
        db.wishlistCacheDao().replaceAll(items.map { it.toCache() })
    }

    // The id is generated here so a queued create refers to the same row as the
    // local item. The priority is sent to the server in lowercase.
    fun addWishlist(title: String, cost: Double, priority: String, imageUri: Uri? = null) {
        viewModelScope.launch {
            val id = UUID.randomUUID().toString()
            // The upload finishes before the item is shown, so the server insert and any queued op
            // carry the same imagePath.
            val imagePath = uploadAttachment("wishlist_images", imageUri)
            val item = WishlistItem(id, title, cost, priority, "", true, imagePath)
            wishlist.add(item)
            db.wishlistCacheDao().insertAll(listOf(item.toCache()))

            // The local item keeps the priority as passed, such as "High", while the server and
            // the queued op get "high".
            val wishlistPriorityDb = priority.lowercase()

            try {
                val row = Repository.insertWishlistItem(id, title, cost, wishlistPriorityDb, imagePath = imagePath)
                // Only a successful insert adds the row to wishlistRowsById. A queued item stays
                // absent until a refresh returns it.
                wishlistRowsById[id] = row
                setLastMessage(getS().msg.wishlistAdded)
            } catch (e: Exception) {
                enqueue("add_wishlist", Json.encodeToString(
                    AddWishlistOp.serializer(),
                    AddWishlistOp(id, title, cost, wishlistPriorityDb, imagePath)
                ))
                setLastMessage(getS().msg.savedOffline)
            }
        }
    }

}

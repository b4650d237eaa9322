/*
 * Creates a savings account by adding it to the list and cache, then inserting it remotely. On any
 * exception the account stays local, an ADD_SAVINGS_ACCOUNT operation with the same id is queued,
 * and the offline message is shown.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppStore.commitSavingsAccount(name: String, currency: String) {
    val id = UUID.randomUUID().toString()
    val created = SavingsAccountItem(id, name, currency)
    savingsAccounts.add(created)
    db.savingsAccountCacheDao().insertAll(listOf(created.toCache()))
    try {
        Repository.insertSavingsAccount(id, name, currency)
        lastMessage = s.msg.savingsAccountCreated
    } catch (e: Exception) {
        // Queue the operation for a later sync.
        enqueue(OpType.ADD_SAVINGS_ACCOUNT, Json.encodeToString(AddSavingsAccountOp(id, name, currency)))
        lastMessage = s.msg.savedOffline
    }
}

package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.util.UUID
import kotlinx.serialization.json.Json

// addSavingsPlan — persist a new savings plan, queueing the insert when the
// remote call fails.

internal suspend fun AppStore.addSavingsPlanWork(
    accountId: String,
    type: String,
    amount: Double,
    nextDueDate: String?
) {
    // The same client-generated id goes to the list, the cache, the remote insert and any queued
    // op, so a replayed insert targets this exact plan.
    val id = UUID.randomUUID().toString()
    // Optimistic UI so the plan shows up in the list immediately.
    val newPlan =
        SavingsPlanItem(
            id = id,
            accountId = accountId,
            type = type,
            amount = amount,
            nextDueDate = nextDueDate,
            status = "active"
        )
    // List and cache are written before the remote call and stay even when it fails.
    savingsPlans.add(newPlan)
    db.savingsPlanCacheDao().insertAll(listOf(newPlan.toCache()))

    try {
        Repository.insertSavingsPlan(id, accountId, type, amount, nextDueDate)
        lastMessage = s.msg.planAdded
    } catch (e: Exception) {
        val payload =
            Json.encodeToString(
                AddSavingsPlanOp.serializer(),
                AddSavingsPlanOp(id, accountId, type, amount, nextDueDate)
            )
        enqueue(OpType.ADD_SAVINGS_PLAN, payload)
        lastMessage = s.msg.savedOffline
    }
}

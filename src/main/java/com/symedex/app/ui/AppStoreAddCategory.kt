/*
 * Adds a category optimistically to the list and cache, and hands it to onCreated before the
 * network call. The caller therefore sees the item whether the remote insert succeeds or fails and
 * is queued as ADD_CATEGORY with the same id.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppStore.commitCategory(
    name: String,
    type: String,
    color: String?,
    onCreated: (CategoryItem) -> Unit,
) {
    val id = UUID.randomUUID().toString()
    val created = CategoryItem(id, name, type, color)
    categories.add(created)
    db.categoryCacheDao().insertAll(listOf(created.toCache()))
    onCreated(created)
    try {
        Repository.insertCategory(id, name, type, color)
        lastMessage = s.msg.categoryCreated
    } catch (e: Exception) {
        // Queue the operation for a later sync.
        enqueue(OpType.ADD_CATEGORY, Json.encodeToString(AddCategoryOp(id, name, type, color)))
        lastMessage = s.msg.savedOffline
    }
}

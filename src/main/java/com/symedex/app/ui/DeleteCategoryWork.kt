/*
 * Deletes the category remotely first, so the local list and cache change only after that call
 * succeeds.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError

// deleteCategory — remove a category and refresh the local cache + list.

internal suspend fun AppStore.deleteCategoryWork(id: String) {
    try {
        Repository.deleteCategory(id)
        categories.removeAll { it.id == id }
        // Rewrites the whole cache from the trimmed list instead of deleting one row.
        db.categoryCacheDao().replaceAll(categories.map { it.toCache() })
        lastMessage = s.msg.categoryDeleted
    } catch (t: Exception) {
        lastMessage = t.friendlyError(s.msg.deleteFailed)
    }
}

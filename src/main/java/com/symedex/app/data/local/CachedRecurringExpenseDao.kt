/*
 * Room access to the recurring-expense cache: read all rows, upsert a batch, wipe the table, or
 * swap its whole contents.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedRecurringExpenseDao {
    @Query("SELECT * FROM cached_recurring_expenses")
    suspend fun getAll(): List<CachedRecurringExpense>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedRecurringExpense>)

    @Query("DELETE FROM cached_recurring_expenses")
    suspend fun clear()

    /**
     * Clear and insert run in one transaction, so a failed insert rolls back the clear and the old
     * rows stay.
     */
    @Transaction
    suspend fun replaceAll(items: List<CachedRecurringExpense>) {
        clear()
        insertAll(items)
    }
}

/*
 * Room access for cached_budgets: reads every row, upserts by id, or swaps the whole table.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedBudgetDao {
    @Query("SELECT * FROM cached_budgets") suspend fun getAll(): List<CachedBudget>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedBudget>)
    @Query("DELETE FROM cached_budgets") suspend fun clear()
    /**
     * Transaction makes clear and insert atomic, so a failing insert rolls back the clear and the
     * old rows stay.
     */
    @Transaction
    suspend fun replaceAll(items: List<CachedBudget>) { clear(); insertAll(items) }
}

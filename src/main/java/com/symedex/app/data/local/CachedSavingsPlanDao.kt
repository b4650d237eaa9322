/*
 * Room access to the cached_savings_plans table: read all rows in no set order, upsert by key,
 * wipe, or swap the whole cache.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedSavingsPlanDao {
    @Query("SELECT * FROM cached_savings_plans")
    suspend fun getAll(): List<CachedSavingsPlan>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedSavingsPlan>)

    @Query("DELETE FROM cached_savings_plans")
    suspend fun clear()

    /**
     * Clear then insert in one transaction, so rows missing from items vanish and an exception
     * rolls back to the old cache.
     */
    @Transaction
    suspend fun replaceAll(items: List<CachedSavingsPlan>) {
        clear()
        insertAll(items)
    }
}

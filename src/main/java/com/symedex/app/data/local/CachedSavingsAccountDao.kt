/*
 * Room queries for the savings-account cache, with a transactional replaceAll that swaps the whole
 * table for a new list.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedSavingsAccountDao {
    @Query("SELECT * FROM cached_savings_accounts")
    suspend fun getAll(): List<CachedSavingsAccount>

    /**
     * When an incoming row has an id that is already stored, it overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedSavingsAccount>)

    @Query("DELETE FROM cached_savings_accounts")
    suspend fun clear()

    @Transaction
    suspend fun replaceAll(items: List<CachedSavingsAccount>) {
        clear()
        insertAll(items)
    }
}

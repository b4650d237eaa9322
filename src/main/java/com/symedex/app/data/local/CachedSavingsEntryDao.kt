/*
 * Room queries for the savings-entry cache, in the same shape as the other cache DAOs: read all,
 * upsert, clear, and an atomic full replace.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedSavingsEntryDao {
    @Query("SELECT * FROM cached_savings_entries")
    suspend fun getAll(): List<CachedSavingsEntry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedSavingsEntry>)

    @Query("DELETE FROM cached_savings_entries")
    suspend fun clear()

    /**
     * An empty list leaves the table empty, since clear still runs.
     */
    @Transaction
    suspend fun replaceAll(items: List<CachedSavingsEntry>) {
        clear()
        insertAll(items)
    }
}

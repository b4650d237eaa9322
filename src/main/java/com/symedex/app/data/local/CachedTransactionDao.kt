/*
 * Room access to cached_transactions: read rows by date descending, upsert by id, wipe, or swap
 * the whole cache atomically.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedTransactionDao {
    /**
     * date is a String, so DESC sorts as text; this matches time order only when the stored format
     * sorts that way.
     */
    @Query("SELECT * FROM cached_transactions ORDER BY date DESC")
    suspend fun getAll(): List<CachedTransaction>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedTransaction>)

    @Query("DELETE FROM cached_transactions")
    suspend fun clear()

    @Transaction
    suspend fun replaceAll(items: List<CachedTransaction>) {
        clear()
        insertAll(items)
    }
}

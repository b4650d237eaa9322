/*
 * Room access to cached_wishlist: read, upsert by id, wipe, or replace every row in one
 * transaction.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedWishlistDao {
    /**
     * Sorts by id as text, descending, not by any time field.
     */
    @Query("SELECT * FROM cached_wishlist ORDER BY id DESC")
    suspend fun getAll(): List<CachedWishlist>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedWishlist>)

    @Query("DELETE FROM cached_wishlist")
    suspend fun clear()

    @Transaction
    suspend fun replaceAll(items: List<CachedWishlist>) {
        clear()
        insertAll(items)
    }
}

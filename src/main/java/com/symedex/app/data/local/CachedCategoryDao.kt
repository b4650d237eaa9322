/*
 * Room access for cached_categories: read all rows, insert with replace on id, or replace the
 * table's contents.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedCategoryDao {
    @Query("SELECT * FROM cached_categories") suspend fun getAll(): List<CachedCategory>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedCategory>)
    @Query("DELETE FROM cached_categories") suspend fun clear()
    /**
     * Runs clear then insert in one transaction; an empty items list leaves the table empty, and a
     * failed insert undoes the clear.
     */
    @Transaction
    suspend fun replaceAll(items: List<CachedCategory>) { clear(); insertAll(items) }
}

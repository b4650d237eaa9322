/*
 * Room access for cached_loans: read all rows, upsert by id, or replace every row at once.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedLoanDao {
    @Query("SELECT * FROM cached_loans") suspend fun getAll(): List<CachedLoan>
    /**
     * REPLACE deletes any row sharing an id before inserting, so duplicate ids in items keep the
     * last one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedLoan>)
    @Query("DELETE FROM cached_loans") suspend fun clear()
    @Transaction
    suspend fun replaceAll(items: List<CachedLoan>) { clear(); insertAll(items) }
}

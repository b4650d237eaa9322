/*
 * Room access to the pending_ops queue: list by creation time, add, remove one by opId, wipe, or
 * count rows.
 */
package com.symedex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingOpDao {
    @Query("SELECT * FROM pending_ops ORDER BY createdAt ASC")
    suspend fun getAll(): List<PendingOp>

    /**
     * REPLACE makes reinserting an existing opId overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(op: PendingOp)

    @Query("DELETE FROM pending_ops WHERE opId = :opId")
    suspend fun delete(opId: String)

    @Query("DELETE FROM pending_ops")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM pending_ops")
    suspend fun count(): Int
}

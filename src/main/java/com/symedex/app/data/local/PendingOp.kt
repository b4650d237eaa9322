/*
 * Queued operation row in pending_ops; unless given, each instance gets a random UUID key and the
 * current epoch-millisecond time.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "pending_ops")
data class PendingOp(
    @PrimaryKey val opId: String = UUID.randomUUID().toString(),
    val type: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis()
)

/*
 * Room row for cached_loans keyed by id, with total and remaining amounts, due date, settled flag,
 * optional proofPath, and funding defaulting to "cash".
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_loans")
data class CachedLoan(
    @PrimaryKey val id: String,
    val person: String,
    val given: Boolean,
    val total: Double,
    val remaining: Double,
    val due: String,
    val settled: Boolean,
    val proofPath: String? = null,
    val funding: String = "cash"
)

/*
 * Room row caching one savings account: its string id, name and currency.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_savings_accounts")
data class CachedSavingsAccount(
    @PrimaryKey val id: String,
    val name: String,
    val currency: String
)

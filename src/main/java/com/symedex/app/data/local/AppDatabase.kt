/*
 * Room database that caches the app's records in one table per entity, plus a pending_ops-style
 * PendingOp table, and hands out one DAO per table. Callers get the shared instance through
 * getInstance and then work only through those DAOs.
 */
package com.symedex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedTransaction::class,
        CachedLoan::class,
        CachedSavingsAccount::class,
        CachedSavingsEntry::class,
        CachedWishlist::class,
        CachedBudget::class,
        CachedRecurringExpense::class,
        CachedCategory::class,
        CachedSavingsPlan::class,
        PendingOp::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionCacheDao(): CachedTransactionDao
    abstract fun loanCacheDao(): CachedLoanDao
    abstract fun savingsAccountCacheDao(): CachedSavingsAccountDao
    abstract fun savingsEntryCacheDao(): CachedSavingsEntryDao
    abstract fun wishlistCacheDao(): CachedWishlistDao
    abstract fun budgetCacheDao(): CachedBudgetDao
    abstract fun recurringExpenseCacheDao(): CachedRecurringExpenseDao
    abstract fun categoryCacheDao(): CachedCategoryDao
    abstract fun savingsPlanCacheDao(): CachedSavingsPlanDao
    abstract fun pendingOpDao(): PendingOpDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to other threads, so the
         * unlocked first check can return it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both missed the
                // first check from building two databases. applicationContext avoids holding on to
                // an Activity. With version 1 and destructive fallback, a version bump without a
                // migration drops and recreates every table, including PendingOp rows.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "money_manager.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}

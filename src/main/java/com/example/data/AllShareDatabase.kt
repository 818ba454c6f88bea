/*
 * Defines the Room database holding the history and favorite-device tables, and hands out one
 * shared instance per process. The instance is built lazily and guarded by a lock.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TransferHistoryEntity::class, FavoriteDeviceEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AllShareDatabase : RoomDatabase() {
    abstract fun dao(): AllShareDao

    companion object {
        @Volatile
        private var INSTANCE: AllShareDatabase? = null

        fun getInstance(context: Context): AllShareDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so threads that raced here share one instance.
                INSTANCE?.let { return it }
                // Uses the application context so no Activity is held for the life of the process.
                // With destructive fallback, a version change with no migration drops and
                // recreates all tables, losing their rows.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AllShareDatabase::class.java,
                    "allshare_clean.db"
                ).fallbackToDestructiveMigration(true).build()
                INSTANCE = instance
                instance
            }
        }
    }
}

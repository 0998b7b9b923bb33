/*
 * Room database holding only the country_config table at schema version 1. It is reached through
 * one lazily built instance per process, and callers use getInstance(context).countryConfigDao()
 * to read or write rows.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigDAO
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity

@Database(
    entities = arrayOf(
        CountryConfigEntity::class
    ),
    version = 1
)
abstract class AppDatabase: RoomDatabase() {
    abstract fun countryConfigDao(): CountryConfigDAO

    companion object {
        const val DATABASE_NAME = "telmate-schedule-android"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // Using the application context keeps the cached database from holding on to a
                // short-lived context such as an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java, DATABASE_NAME
                ).build()

                INSTANCE = instance
                instance
            }
        }
    }
}

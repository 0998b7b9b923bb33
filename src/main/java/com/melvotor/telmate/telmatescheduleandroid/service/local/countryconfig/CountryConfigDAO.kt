/*
 * Suspending Room operations over country_config: read every row, insert rows, or clear the table.
 * They must be called from a coroutine.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CountryConfigDAO {
    @Query("SELECT * FROM country_config")
    suspend fun getAll(): List<CountryConfigEntity>

    /**
     * A row whose countryCode already exists is overwritten rather than causing a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg countryConfigEntities: CountryConfigEntity)

    @Query("DELETE FROM country_config")
    suspend fun deleteAll()
}

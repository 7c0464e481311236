/*
 * Reads and writes profiles. Lists are ordered by sortOrder, and name breaks ties. The default
 * profile is marked by isDefault, and custom counts exclude it.
 */
package com.selvovex.hush.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvovex.hush.data.db.entity.ProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    /**
     * For example, two profiles with sortOrder 0 are listed alphabetically.
     */
    @Query("SELECT * FROM profiles ORDER BY sortOrder, name")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: Long): ProfileEntity?

    @Query("SELECT * FROM profiles WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefault(): ProfileEntity?

    @Insert
    suspend fun insert(profile: ProfileEntity): Long

    /**
     * Matches the row by primary key; an id of 0 updates nothing.
     */
    @Update
    suspend fun update(profile: ProfileEntity)

    @Delete
    suspend fun delete(profile: ProfileEntity)

    /**
     * Counts only non-default profiles; the result is 0 when only the default exists.
     */
    @Query("SELECT COUNT(*) FROM profiles WHERE isDefault = 0")
    suspend fun countCustom(): Int

    @Query("SELECT * FROM profiles")
    suspend fun getAllForBackup(): List<ProfileEntity>

    /**
     * Rows with ids already present are skipped, not replaced.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(profiles: List<ProfileEntity>)

    @Query("DELETE FROM profiles")
    suspend fun deleteAll()
}

/*
 * Reads and writes rules, which are linked to profiles by profileId. List queries sort by
 * sortOrder and then name, except getEnabledForProfile, which returns rows in no set order. Counts
 * consider enabled rows only. reassignProfile moves rules in bulk. Backup reads return every rule
 * regardless of profile or enabled state.
 */
package com.selvovex.hush.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvovex.hush.data.db.entity.RuleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    @Query("SELECT * FROM rules ORDER BY sortOrder, name")
    fun observeAll(): Flow<List<RuleEntity>>

    /**
     * Re-emits whenever the rules table changes, including rows of other profiles.
     */
    @Query("SELECT * FROM rules WHERE profileId = :profileId ORDER BY sortOrder, name")
    fun observeForProfile(profileId: Long): Flow<List<RuleEntity>>

    @Query("SELECT * FROM rules WHERE profileId = :profileId ORDER BY sortOrder, name")
    suspend fun getAllForProfile(profileId: Long): List<RuleEntity>

    /** Enabled rules for a profile. */
    @Query("SELECT * FROM rules WHERE profileId = :profileId AND enabled = 1")
    suspend fun getEnabledForProfile(profileId: Long): List<RuleEntity>

    @Query("SELECT * FROM rules WHERE id = :id")
    suspend fun getById(id: Long): RuleEntity?

    @Insert
    suspend fun insert(rule: RuleEntity): Long

    /**
     * Matches by primary key, so a rule must carry the id it was inserted with.
     */
    @Update
    suspend fun update(rule: RuleEntity)

    @Delete
    suspend fun delete(rule: RuleEntity)

    /**
     * Counts enabled rules across all profiles.
     */
    @Query("SELECT COUNT(*) FROM rules WHERE enabled = 1")
    suspend fun countEnabled(): Int

    @Query("SELECT COUNT(*) FROM rules WHERE profileId = :profileId AND enabled = 1")
    suspend fun countEnabledForProfile(profileId: Long): Int

    /**
     * A single statement moves every rule; for example, rules on profile 3 all go to profile 1.
     * Equal ids change nothing.
     */
    @Query("UPDATE rules SET profileId = :toProfileId WHERE profileId = :fromProfileId")
    suspend fun reassignProfile(fromProfileId: Long, toProfileId: Long)

    @Query("SELECT * FROM rules")
    suspend fun getAllForBackup(): List<RuleEntity>

    /**
     * IGNORE skips rules whose id already exists, so clear the table with deleteAll first.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(rules: List<RuleEntity>)

    @Query("DELETE FROM rules")
    suspend fun deleteAll()
}

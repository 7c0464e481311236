/*
 * Reads and writes contact exceptions, the contacts allowed to ring through. A null ruleId marks a
 * global row; a set ruleId marks a per-rule row. Rule queries compare with = and IS NULL
 * separately because = never matches NULL. Flow methods re-emit on table changes; suspend methods
 * read once. Backup reads include disabled rows.
 */
package com.selvovex.hush.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactExceptionDao {
    @Insert
    suspend fun insert(exception: ContactExceptionEntity): Long

    @Delete
    suspend fun delete(exception: ContactExceptionEntity)

    /** All exceptions (globals + rule-specific) for a rule, enabled only. */
    @Query("SELECT * FROM contact_exceptions WHERE (ruleId = :ruleId OR ruleId IS NULL) AND enabled = 1")
    suspend fun getForRule(ruleId: Long): List<ContactExceptionEntity>

    /** All enabled exceptions across all rules. */
    @Query("SELECT * FROM contact_exceptions WHERE enabled = 1")
    suspend fun getAllEnabled(): List<ContactExceptionEntity>

    /**
     * Sorted by displayName so the list stays in a stable order for display.
     */
    @Query("SELECT * FROM contact_exceptions WHERE ruleId IS NULL ORDER BY displayName")
    fun observeGlobalDefaults(): Flow<List<ContactExceptionEntity>>

    @Query("SELECT * FROM contact_exceptions WHERE ruleId IS NULL ORDER BY displayName")
    suspend fun getGlobalDefaults(): List<ContactExceptionEntity>

    @Query("SELECT * FROM contact_exceptions WHERE ruleId = :ruleId ORDER BY displayName")
    fun observeForRule(ruleId: Long): Flow<List<ContactExceptionEntity>>

    /**
     * Globals survive this delete, since NULL never equals :ruleId.
     */
    @Query("DELETE FROM contact_exceptions WHERE ruleId = :ruleId")
    suspend fun deleteForRule(ruleId: Long)

    @Query("SELECT * FROM contact_exceptions")
    suspend fun getAllForBackup(): List<ContactExceptionEntity>

    /**
     * With IGNORE, rows whose id already exists are skipped and are not overwritten, so the table
     * must be cleared with deleteAll first for restored rows to keep their ids.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(exceptions: List<ContactExceptionEntity>)

    @Query("DELETE FROM contact_exceptions")
    suspend fun deleteAll()
}

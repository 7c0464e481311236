package com.selvovex.hush.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Contacts that should always ring through despite active DND.
 *
 * ruleId = null  → app-wide global exception
 * ruleId != null → per-rule addition, evaluated together with globals
 */
@Entity(tableName = "contact_exceptions")
data class ContactExceptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ruleId: Long?,
    val contactLookupKey: String,
    val displayName: String,
    val phoneNumber: String?,
    val enabled: Boolean = true,
    val createdBy: Long? = null,
    val creationDate: Long = 0,
    val updatedBy: Long? = null,
    val lastUpdate: Long = 0,
)

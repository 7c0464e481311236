package com.selvovex.hush.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
    val enabled: Boolean = true,
    val createdBy: Long? = null,
    val creationDate: Long = 0,
    val updatedBy: Long? = null,
    val lastUpdate: Long = 0,
)

/*
 * Declares the Room database over the profiles, rules and contact_exceptions tables. Enum fields
 * are stored through Converters. The version number must be the target of the newest migration,
 * currently 2.
 */
package com.selvovex.hush.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selvovex.hush.data.db.dao.ContactExceptionDao
import com.selvovex.hush.data.db.dao.ProfileDao
import com.selvovex.hush.data.db.dao.RuleDao
import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import com.selvovex.hush.data.db.entity.ProfileEntity
import com.selvovex.hush.data.db.entity.RuleEntity

@Database(
    entities = [
        ProfileEntity::class,
        RuleEntity::class,
        ContactExceptionEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
/**
 * Without this, Room cannot map the RingerMode and RuleTriggerType fields.
 */
@TypeConverters(Converters::class)
abstract class HushDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
    abstract fun ruleDao(): RuleDao
    abstract fun contactExceptionDao(): ContactExceptionDao
}

/*
 * Stores the enum columns as their constant names and reads them back with valueOf, which throws
 * on a stored name that no longer matches a constant.
 */
package com.selvovex.hush.data.db

import androidx.room.TypeConverter
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType

/**
 * Renaming an enum constant leaves older rows holding a name that no longer converts.
 */
class Converters {

    @TypeConverter
    fun ringerModeToString(mode: RingerMode): String = mode.name

    @TypeConverter
    fun stringToRingerMode(value: String): RingerMode = RingerMode.valueOf(value)

    @TypeConverter
    fun triggerTypeToString(type: RuleTriggerType): String = type.name

    @TypeConverter
    fun stringToTriggerType(value: String): RuleTriggerType = RuleTriggerType.valueOf(value)
}

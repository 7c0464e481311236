/*
 * Describes one stored rule for a profile: the ringer mode it applies, its trigger (time by
 * default, an app package or calendar events) and the time-window fields, exit conditions,
 * exception and priority flags, and audit metadata.
 */
package com.selvovex.hush.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType

/**
 * Only profileId, name, ringerMode, both minute-of-day fields and daysOfWeekMask lack defaults, so
 * they must be given even for app or calendar rules; id and timestamps start at 0, and all three
 * exit flags start true.
 */
@Entity(tableName = "rules")
data class RuleEntity(
    // Identidad
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val name: String,
    val ringerMode: RingerMode,          // qué aplicar al activar la regla

    // Disparador
    val triggerType: RuleTriggerType = RuleTriggerType.TIME,

    // Cuándo — franja horaria
    val startMinuteOfDay: Int,           // minuto del día
    val endMinuteOfDay: Int,             // minuto del día
    val daysOfWeekMask: Int,             // bits=días activos
    val oneTimeEpochDay: Long?,          // días desde epoch

    // Trigger por app — nombre del paquete de la app que dispara la regla
    val triggerAppPackage: String? = null,

    // Condiciones de salida
    val exitOnScreenOff: Boolean = true,
    val exitOnAppSwitch: Boolean = true,
    val exitOnAppClose:  Boolean = true,

    // Trigger por calendario
    val calendarBusyOnly: Boolean = false,
    val calendarKeyword: String? = null,    // filtro por palabra clave

    /**
     * Si true, esta regla ignora las excepciones del perfil.
     */
    val overridesExceptions: Boolean = false,

    /**
     * Deja pasar las notificaciones de prioridad.
     */
    val ringThroughPriority: Boolean = false,

    val enabled: Boolean = true,
    val sortOrder: Int = 0,

    // Metadatos de auditoría
    val createdBy: Long? = null,
    val creationDate: Long = 0L,
    val updatedBy: Long? = null,
    val lastUpdate: Long = 0L,
)

/*
 * Enumerates the three kinds of trigger a rule can have: time, app or calendar.
 */
package com.selvovex.hush.data.model

enum class RuleTriggerType { TIME, APP, CALENDAR }

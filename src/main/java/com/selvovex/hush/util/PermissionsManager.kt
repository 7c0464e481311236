/*
 * Answers whether Hush holds each permission or special access that one of its jobs needs. Every
 * check reads the current grant, so a permission granted in the system settings counts at once.
 */
package com.selvovex.hush.util

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat

object PermissionsManager {

    /** Reading the incoming number and looking its caller up among the contacts. */
    val CALL_PERMISSIONS = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
    )

    fun hasCallPermissions(context: Context): Boolean = CALL_PERMISSIONS.all { granted(context, it) }

    /** Usage access, which app rules need to see the foreground app. */
    @Suppress("DEPRECATION")
    fun hasUsageAccess(context: Context): Boolean =
        (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        ) == AppOpsManager.MODE_ALLOWED

    /** Notification-policy access, without which the ringer and DND are left alone. */
    fun hasPolicyAccess(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationPolicyAccessGranted

    fun hasCalendarPermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_CALENDAR)

    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun canScheduleExactAlarms(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

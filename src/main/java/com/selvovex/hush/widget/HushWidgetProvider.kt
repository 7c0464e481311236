/*
 * Home-screen widget that shows the orchestrator's resolved silence and opens the app on a tap.
 * refresh(), which SilenceOrchestrator calls whenever the state changes, sends the update
 * broadcast to every placed widget, so each update runs through onReceive and is injected.
 */
package com.selvovex.hush.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.widget.RemoteViews

import com.selvovex.hush.R
import com.selvovex.hush.billing.Entitlements
import com.selvovex.hush.engine.SilenceOrchestrator
import com.selvovex.hush.ui.MainActivity
import com.selvovex.hush.service.modeLabel

import dagger.hilt.android.AndroidEntryPoint

import java.util.Date

import javax.inject.Inject

@AndroidEntryPoint
class HushWidgetProvider : Hilt_HushWidgetProvider() {

    @Inject lateinit var orchestrator: SilenceOrchestrator
    @Inject lateinit var entitlements: Entitlements

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val r = orchestrator.state.value
        val title = if (!r.isActive) context.getString(R.string.notification_no_rule)
        else r.activeRuleName ?: "Temporary silence"
        val subtitle = if (!r.isActive) "Tap to open" else buildList {
            r.mode?.let { add(modeLabel(it)) }
            r.endsAtMillis?.let { add("until ${DateFormat.getTimeFormat(context).format(Date(it))}") }
        }.joinToString(" · ")
        val views = RemoteViews(context.packageName, R.layout.widget_hush).apply {
            setTextViewText(R.id.widget_title, title)
            setTextViewText(R.id.widget_subtitle, subtitle)
            setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    companion object {
        fun refresh(context: Context) {
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, HushWidgetProvider::class.java))
            if (ids.isEmpty()) return
            context.sendBroadcast(
                Intent(context, HushWidgetProvider::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }
}

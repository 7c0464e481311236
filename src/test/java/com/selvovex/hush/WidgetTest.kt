/*
 * Places a Hush widget under id 7 before the app starts. It then checks that the widget's title
 * and subtitle follow a temporary silence and its end, and that tapping the widget opens the home
 * activity.
 */
package com.selvovex.hush

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.ui.MainActivity
import com.selvovex.hush.widget.HushWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @Test
    fun placedWidgetFollowsTheSilenceAndOpensTheApp() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.bindAppWidgetId(7, ComponentName(app, HushWidgetProvider::class.java))
        val activity = launchHome()

        activity.vm.startTemporarySilence(RingerMode.DND, 30)

        // Reads "null" until the widget has a view, so the waits below keep polling rather than
        // failing.
        fun text(id: Int) = widgets.getViewFor(7)?.findViewById<TextView>(id)?.text.toString()
        awaitUntil { text(R.id.widget_title) == "Temporary silence" }
        assertTrue(text(R.id.widget_subtitle).startsWith("Do Not Disturb · until "))

        activity.vm.endEarly()
        awaitUntil { text(R.id.widget_title) == "No active silence" }

        // Consumes the launch's permission request so the check below sees only what the tap
        // starts.
        shadowOf(activity).nextStartedActivity // the notification permission request
        widgets.getViewFor(7)!!.findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component?.className)
    }
}

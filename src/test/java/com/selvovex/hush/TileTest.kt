/*
 * Binds the Quick Settings tile service to a stub host and checks three things: the tile shows
 * Hush idle, it follows a temporary silence once it listens again, and a click opens the home
 * activity.
 */
package com.selvovex.hush

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSTileService
import android.service.quicksettings.Tile
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.service.HushTileService
import com.selvovex.hush.stubs.QuickSettingsHostStub
import com.selvovex.hush.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileTest {

    @Test
    fun tileShowsTheStateAndOpensTheApp() {
        val activity = launchHome()
        // The bind extras carry the stub host under "service" and a token binder, the pair a tile
        // is bound with.
        val bind = Intent().putExtras(Bundle().apply { putBinder("service", QuickSettingsHostStub()); putBinder("token", Binder()) })
        val service = Robolectric.buildService(HushTileService::class.java, bind).create().get()
        val tile = IQSTileService.Stub.asInterface(service.onBind(bind))

        tile.onStartListening()
        awaitUntil { service.qsTile.label == "Hush" }
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        activity.vm.startTemporarySilence(RingerMode.DND, 15)
        awaitUntil { activity.orchestrator.state.value.isActive }
        // Restarting listening here, as the shade does, is what the test waits on to see the new
        // state.
        tile.onStopListening() // the shade is closed and opened again
        tile.onStartListening()
        awaitUntil { service.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals("Silence active", service.qsTile.label)

        // Consumes the launch's permission request so the checks below see only what the click
        // starts.
        shadowOf(activity).nextStartedActivity // the notification permission request
        tile.onClick(Binder())
        awaitUntil { shadowOf(activity.application).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component?.className)
    }
}

/*
 * Backs a Quick Settings tile: onStartListening paints the tile from the orchestrator's current
 * state snapshot, and onClick opens MainActivity while collapsing the shade.
 */
package com.selvovex.hush.service

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile

import com.selvovex.hush.R
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.engine.SilenceOrchestrator
import com.selvovex.hush.ui.MainActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * Quick Settings tile that shows the current silence state and opens the app on tap.
 */
@AndroidEntryPoint
class HushTileService : Hilt_HushTileService() {

    @Inject lateinit var orchestrator: SilenceOrchestrator

    override fun onStartListening() {
        super.onStartListening()
        // State is read once when listening starts, so later changes do not refresh a tile that
        // stays visible.
        updateTile(orchestrator.state.value)
    }

    override fun onClick() {
        super.onClick()
        val launch = Intent(this, MainActivity::class.java)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14, startActivityAndCollapse takes a PendingIntent; the Intent overload is
        // used only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pi = PendingIntent.getActivity(
                this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pi)
        } else {
            startActivityAndCollapse(launch)
        }
    }

    private fun updateTile(r: ResolvedSilence) {
        // qsTile is null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        if (r.isActive) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = r.activeRuleName ?: "Silence active"
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = getString(R.string.tile_no_rule)
        }
        tile.updateTile()
    }
}

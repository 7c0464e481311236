/*
 * Stand-in for the system's Quick Settings host (the status bar's IQSService), which Robolectric
 * does not have. A test binds the tile with it; it hands the tile a fresh Tile and opens what the
 * tile starts. Everything else the host would do is a no-op.
 */
package com.selvovex.hush.stubs

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.os.IBinder
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile

class QuickSettingsHostStub : IQSService.Stub() {
    override fun getTile(token: IBinder?) = Tile()
    override fun startActivity(token: IBinder?, intent: PendingIntent) = intent.send()
    override fun updateQsTile(tile: Tile?, token: IBinder?) = Unit
    override fun updateStatusIcon(token: IBinder?, icon: Icon?, contentDescription: String?) = Unit
    override fun onShowDialog(token: IBinder?) = Unit
    override fun onStartActivity(token: IBinder?) = Unit
    override fun isLocked() = false
    override fun isSecure() = false
    override fun startUnlockAndRun(token: IBinder?) = Unit
    override fun onDialogHidden(token: IBinder?) = Unit
    override fun onStartSuccessful(token: IBinder?) = Unit
}

/*
 * Hosts the Compose UI and does start-up work before it. On creation it records the first-launch
 * time in settings, asks for notification permission if needed, and then sets the themed
 * navigation content. Each resume asks the orchestrator to re-evaluate.
 */
package com.selvovex.hush.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.selvovex.hush.data.prefs.SettingsStore
import com.selvovex.hush.engine.SilenceOrchestrator
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt fills these during super.onCreate, so they must not be read before that call.
     */
    @Inject lateinit var orchestrator: SilenceOrchestrator
    @Inject lateinit var settings: SettingsStore

    /**
     * Registered as a field initializer because registration must happen before the activity is
     * started; the result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings.markFirstLaunchIfNeeded(System.currentTimeMillis())
        requestNotificationPermissionIfNeeded()
        setContent {
            HushTheme {
                HushNav()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including right after the first onCreate.
        orchestrator.requestReevaluate()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never see
        // a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

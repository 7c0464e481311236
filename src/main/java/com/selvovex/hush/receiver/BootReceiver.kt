/*
 * Re-evaluates after the phone boots: the boundary alarm that RuleScheduler armed does not survive
 * a reboot, and the pass arms the next one again.
 */
package com.selvovex.hush.receiver

import android.content.Context
import android.content.Intent

import com.selvovex.hush.engine.SilenceOrchestrator

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class BootReceiver : Hilt_BootReceiver() {

    @Inject lateinit var orchestrator: SilenceOrchestrator

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val pending = goAsync()
        orchestrator.requestReevaluate {
            pending.finish()
        }
    }
}

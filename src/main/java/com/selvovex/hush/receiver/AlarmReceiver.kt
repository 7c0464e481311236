/*
 * Turns any broadcast delivered here into an asynchronous orchestrator re-evaluation, handing the
 * broadcast's pending result to the completion callback.
 */
package com.selvovex.hush.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selvovex.hush.engine.SilenceOrchestrator

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * Receives alarm broadcasts and asks [SilenceOrchestrator] to re-evaluate,
 * keeping the broadcast alive until the re-evaluation completes.
 */
@AndroidEntryPoint
class AlarmReceiver : Hilt_AlarmReceiver() {

    @Inject lateinit var orchestrator: SilenceOrchestrator

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // goAsync lets the work outlive onReceive, and the broadcast stays open until the callback
        // calls finish.
        val pending = goAsync()
        orchestrator.requestReevaluate {
            pending.finish()
        }
    }

    companion object {
        /**
         * onReceive never compares the intent's action with this constant.
         */
        const val ACTION_BOUNDARY = "com.selvovex.hush.action.BOUNDARY"
    }
}

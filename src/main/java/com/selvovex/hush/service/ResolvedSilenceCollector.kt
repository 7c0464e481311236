/*
 * Acts as the collector that HushForegroundService attaches to the orchestrator's state flow,
 * using the service's orchestrator, notification manager and notification builder.
 */
package com.selvovex.hush.service

import com.selvovex.hush.data.model.ResolvedSilence

import kotlinx.coroutines.flow.FlowCollector

/** Updates the notification for each new state, or stops the service once nothing is active or polled. */
internal class ResolvedSilenceCollector(
    private val service: HushForegroundService,
) : FlowCollector<ResolvedSilence> {
    override suspend fun emit(value: ResolvedSilence) {
        // needsPolling is read only when a new state is emitted, so a change in polling alone does
        // not run this.
        val polling = service.orchestrator.needsPolling.value
        if (!value.isActive && !polling) {
            service.stopSelfSafely()
        } else {
            service.notificationManager.notify(
                HushForegroundService.NOTIFICATION_ID,
                service.buildNotification(value, polling),
            )
        }
    }
}

/*
 * Fills two fields on an existing HushForegroundService: the orchestrator and the
 * NotificationManager. Each comes from its own provider, stored once at construction.
 * injectMembers asks both providers for values and passes each to a static setter. Those setters
 * are public, so a caller can set either field on its own, without going through the providers.
 */
package com.selvovex.hush.service;

import android.app.NotificationManager;

import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HushForegroundService_MembersInjector implements MembersInjector<HushForegroundService> {
  private final Provider<SilenceOrchestrator> orchestratorProvider;

  private final Provider<NotificationManager> notificationManagerProvider;

  public HushForegroundService_MembersInjector(
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    this.orchestratorProvider = orchestratorProvider;
    this.notificationManagerProvider = notificationManagerProvider;
  }

  public static MembersInjector<HushForegroundService> create(
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<NotificationManager> notificationManagerProvider) {
    return new HushForegroundService_MembersInjector(orchestratorProvider, notificationManagerProvider);
  }

  /**
   * Both javax.inject providers are wrapped separately, and their order matches the constructor's
   * parameters. Swapping them would not compile, because their type arguments differ.
   */
  public static MembersInjector<HushForegroundService> create(
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider,
      javax.inject.Provider<NotificationManager> notificationManagerProvider) {
    return new HushForegroundService_MembersInjector(Providers.asDaggerProvider(orchestratorProvider), Providers.asDaggerProvider(notificationManagerProvider));
  }

  @Override
  public void injectMembers(HushForegroundService instance) {
    // The orchestrator is fetched and assigned before the notification manager. If the second
    // provider throws, the service is left with only the orchestrator set.
    injectOrchestrator(instance, orchestratorProvider.get());
    injectNotificationManager(instance, notificationManagerProvider.get());
  }

  public static void injectOrchestrator(HushForegroundService instance,
      SilenceOrchestrator orchestrator) {
    instance.orchestrator = orchestrator;
  }

  /**
   * Replaces whatever NotificationManager the service already held, with no null check on the
   * value passed in.
   */
  public static void injectNotificationManager(HushForegroundService instance,
      NotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }
}

/*
 * Fills two fields on an existing MainActivity: settings and orchestrator. Each comes from a
 * provider stored at construction. injectMembers reads both providers in a fixed order and routes
 * each value through its own static setter. Either setter can also be called alone to set one
 * field without touching the other.
 */
package com.selvovex.hush.ui;

import com.selvovex.hush.data.prefs.SettingsStore;
import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SettingsStore> settingsProvider;

  private final Provider<SilenceOrchestrator> orchestratorProvider;

  public MainActivity_MembersInjector(Provider<SettingsStore> settingsProvider,
      Provider<SilenceOrchestrator> orchestratorProvider) {
    this.settingsProvider = settingsProvider;
    this.orchestratorProvider = orchestratorProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<SettingsStore> settingsProvider,
      Provider<SilenceOrchestrator> orchestratorProvider) {
    return new MainActivity_MembersInjector(settingsProvider, orchestratorProvider);
  }

  /**
   * Takes javax.inject providers and wraps each as Dagger's Provider before reaching the shared
   * constructor. The argument order, settings then orchestrator, must match the constructor.
   */
  public static MembersInjector<MainActivity> create(
      javax.inject.Provider<SettingsStore> settingsProvider,
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider) {
    return new MainActivity_MembersInjector(Providers.asDaggerProvider(settingsProvider), Providers.asDaggerProvider(orchestratorProvider));
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Settings are set first, then the orchestrator. If the orchestrator provider throws, the
    // activity keeps the new settings but not the orchestrator.
    injectSettings(instance, settingsProvider.get());
    injectOrchestrator(instance, orchestratorProvider.get());
  }

  /**
   * Direct field assignment: the field must be accessible from this package, and an earlier value
   * is overwritten.
   */
  public static void injectSettings(MainActivity instance, SettingsStore settings) {
    instance.settings = settings;
  }

  public static void injectOrchestrator(MainActivity instance, SilenceOrchestrator orchestrator) {
    instance.orchestrator = orchestrator;
  }
}

/*
 * Sets the orchestrator field on a HushTileService that already exists. The provider given at
 * construction is kept and asked again on every injectMembers call, then the result goes through
 * the static setter. That setter can also be called directly with any orchestrator, for example a
 * test double.
 */
package com.selvovex.hush.service;

import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HushTileService_MembersInjector implements MembersInjector<HushTileService> {
  private final Provider<SilenceOrchestrator> orchestratorProvider;

  public HushTileService_MembersInjector(Provider<SilenceOrchestrator> orchestratorProvider) {
    this.orchestratorProvider = orchestratorProvider;
  }

  public static MembersInjector<HushTileService> create(
      Provider<SilenceOrchestrator> orchestratorProvider) {
    return new HushTileService_MembersInjector(orchestratorProvider);
  }

  /**
   * Turns a javax.inject provider into Dagger's Provider type, so one constructor serves both
   * overloads.
   */
  public static MembersInjector<HushTileService> create(
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider) {
    return new HushTileService_MembersInjector(Providers.asDaggerProvider(orchestratorProvider));
  }

  @Override
  public void injectMembers(HushTileService instance) {
    injectOrchestrator(instance, orchestratorProvider.get());
  }

  public static void injectOrchestrator(HushTileService instance,
      SilenceOrchestrator orchestrator) {
    // Writes the field in place; a repeated call simply replaces the earlier orchestrator.
    instance.orchestrator = orchestrator;
  }
}

/*
 * Sets the orchestrator field on an AlarmReceiver that already exists, rather than building one.
 * The provider is held for the injector's lifetime. injectMembers asks it for a value each time it
 * runs and hands that value to the static setter, which callers can also use directly with a value
 * of their own.
 */
package com.selvovex.hush.receiver;

import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AlarmReceiver_MembersInjector implements MembersInjector<AlarmReceiver> {
  private final Provider<SilenceOrchestrator> orchestratorProvider;

  public AlarmReceiver_MembersInjector(Provider<SilenceOrchestrator> orchestratorProvider) {
    this.orchestratorProvider = orchestratorProvider;
  }

  public static MembersInjector<AlarmReceiver> create(
      Provider<SilenceOrchestrator> orchestratorProvider) {
    return new AlarmReceiver_MembersInjector(orchestratorProvider);
  }

  /**
   * This overload accepts a javax.inject provider and wraps it as Dagger's own Provider type, so
   * both kinds of caller end up in the same constructor.
   */
  public static MembersInjector<AlarmReceiver> create(
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider) {
    return new AlarmReceiver_MembersInjector(Providers.asDaggerProvider(orchestratorProvider));
  }

  @Override
  public void injectMembers(AlarmReceiver instance) {
    injectOrchestrator(instance, orchestratorProvider.get());
  }

  public static void injectOrchestrator(AlarmReceiver instance,
      SilenceOrchestrator orchestrator) {
    // Assigns the field directly, so the field must be reachable from this package, and any value
    // already there is replaced.
    instance.orchestrator = orchestrator;
  }
}

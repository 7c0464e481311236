/*
 * Sets the orchestrator field on a BootReceiver that already exists. The provider passed in at
 * construction is kept. On every injectMembers call it is asked for a value, which then goes
 * through the static setter. Callers holding their own orchestrator can call that setter directly.
 */
package com.selvovex.hush.receiver;

import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<SilenceOrchestrator> orchestratorProvider;

  public BootReceiver_MembersInjector(Provider<SilenceOrchestrator> orchestratorProvider) {
    this.orchestratorProvider = orchestratorProvider;
  }

  public static MembersInjector<BootReceiver> create(
      Provider<SilenceOrchestrator> orchestratorProvider) {
    return new BootReceiver_MembersInjector(orchestratorProvider);
  }

  /**
   * Wraps a javax.inject provider as Dagger's Provider, so both overloads build the injector
   * through the same constructor.
   */
  public static MembersInjector<BootReceiver> create(
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider) {
    return new BootReceiver_MembersInjector(Providers.asDaggerProvider(orchestratorProvider));
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectOrchestrator(instance, orchestratorProvider.get());
  }

  public static void injectOrchestrator(BootReceiver instance,
      SilenceOrchestrator orchestrator) {
    // A direct field write: the field cannot be private, and a second injection overwrites the
    // first value.
    instance.orchestrator = orchestrator;
  }
}

/*
 * Fills a HushWidgetProvider's orchestrator and entitlements fields with values taken from two
 * providers. Callers build it through either create overload, then call injectMembers once per
 * instance. The static inject methods let a caller set one field directly with a value it already
 * holds.
 */
package com.selvovex.hush.widget;

import com.selvovex.hush.billing.Entitlements;
import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HushWidgetProvider_MembersInjector implements MembersInjector<HushWidgetProvider> {
  private final Provider<SilenceOrchestrator> orchestratorProvider;

  private final Provider<Entitlements> entitlementsProvider;

  public HushWidgetProvider_MembersInjector(
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<Entitlements> entitlementsProvider) {
    this.orchestratorProvider = orchestratorProvider;
    this.entitlementsProvider = entitlementsProvider;
  }

  public static MembersInjector<HushWidgetProvider> create(
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<Entitlements> entitlementsProvider) {
    return new HushWidgetProvider_MembersInjector(orchestratorProvider, entitlementsProvider);
  }

  public static MembersInjector<HushWidgetProvider> create(
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider,
      javax.inject.Provider<Entitlements> entitlementsProvider) {
    // Wraps the javax.inject providers as Dagger providers so both overloads share one
    // constructor.
    return new HushWidgetProvider_MembersInjector(Providers.asDaggerProvider(orchestratorProvider), Providers.asDaggerProvider(entitlementsProvider));
  }

  @Override
  public void injectMembers(HushWidgetProvider instance) {
    // Each call asks the provider again, so whether instances share one orchestrator depends on
    // the provider's scope.
    injectOrchestrator(instance, orchestratorProvider.get());
    injectEntitlements(instance, entitlementsProvider.get());
  }

  public static void injectOrchestrator(HushWidgetProvider instance,
      SilenceOrchestrator orchestrator) {
    // Writes the field directly, so the field must not be private and must be visible within this
    // package.
    instance.orchestrator = orchestrator;
  }

  public static void injectEntitlements(HushWidgetProvider instance, Entitlements entitlements) {
    instance.entitlements = entitlements;
  }
}

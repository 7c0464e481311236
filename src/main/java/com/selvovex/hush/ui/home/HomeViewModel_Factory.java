/*
 * Builds HomeViewModel instances from five dependencies: repository, orchestrator, entitlements,
 * billing and backup manager. Each is supplied by its own provider, stored once when the factory
 * is created. Every get call asks all five providers again and passes their results, in
 * constructor order, to newInstance, which calls the HomeViewModel constructor. The two create
 * overloads differ only in whether the providers arrive as javax.inject or Dagger types. The
 * javax.inject overload wraps each one before construction.
 */
package com.selvovex.hush.ui.home;

import com.selvovex.hush.billing.BillingManager;
import com.selvovex.hush.billing.Entitlements;
import com.selvovex.hush.data.backup.BackupManager;
import com.selvovex.hush.data.repository.HushRepository;
import com.selvovex.hush.engine.SilenceOrchestrator;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<HushRepository> repositoryProvider;

  private final Provider<SilenceOrchestrator> orchestratorProvider;

  private final Provider<Entitlements> entitlementsProvider;

  private final Provider<BillingManager> billingProvider;

  private final Provider<BackupManager> backupManagerProvider;

  public HomeViewModel_Factory(Provider<HushRepository> repositoryProvider,
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<Entitlements> entitlementsProvider, Provider<BillingManager> billingProvider,
      Provider<BackupManager> backupManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.entitlementsProvider = entitlementsProvider;
    this.billingProvider = billingProvider;
    this.backupManagerProvider = backupManagerProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call returns a new HomeViewModel, and the factory keeps none. The providers are read
    // left to right, so an exception from one stops the later ones from being asked.
    return newInstance(repositoryProvider.get(), orchestratorProvider.get(), entitlementsProvider.get(), billingProvider.get(), backupManagerProvider.get());
  }

  /**
   * All five javax.inject providers are wrapped one by one, keeping their positions, so each
   * reaches the constructor parameter of the same type.
   */
  public static HomeViewModel_Factory create(
      javax.inject.Provider<HushRepository> repositoryProvider,
      javax.inject.Provider<SilenceOrchestrator> orchestratorProvider,
      javax.inject.Provider<Entitlements> entitlementsProvider,
      javax.inject.Provider<BillingManager> billingProvider,
      javax.inject.Provider<BackupManager> backupManagerProvider) {
    return new HomeViewModel_Factory(Providers.asDaggerProvider(repositoryProvider), Providers.asDaggerProvider(orchestratorProvider), Providers.asDaggerProvider(entitlementsProvider), Providers.asDaggerProvider(billingProvider), Providers.asDaggerProvider(backupManagerProvider));
  }

  /**
   * Uses the providers as given, with no wrapping.
   */
  public static HomeViewModel_Factory create(Provider<HushRepository> repositoryProvider,
      Provider<SilenceOrchestrator> orchestratorProvider,
      Provider<Entitlements> entitlementsProvider, Provider<BillingManager> billingProvider,
      Provider<BackupManager> backupManagerProvider) {
    return new HomeViewModel_Factory(repositoryProvider, orchestratorProvider, entitlementsProvider, billingProvider, backupManagerProvider);
  }

  /**
   * Skips the providers and builds from values the caller already has. Whatever it receives,
   * including null, goes straight to the HomeViewModel constructor, in this parameter order.
   */
  public static HomeViewModel newInstance(HushRepository repository,
      SilenceOrchestrator orchestrator, Entitlements entitlements, BillingManager billing,
      BackupManager backupManager) {
    return new HomeViewModel(repository, orchestrator, entitlements, billing, backupManager);
  }
}

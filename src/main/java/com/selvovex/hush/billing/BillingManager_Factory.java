/*
 * Builds BillingManager instances: get() pulls a Context and a SettingsStore from the two
 * providers and hands them to newInstance, which calls the constructor. The two create overloads
 * take either javax.inject or Dagger providers, wrapping the former with
 * Providers.asDaggerProvider before storing them.
 */
package com.selvovex.hush.billing;

import android.content.Context;

import com.selvovex.hush.data.prefs.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class BillingManager_Factory implements Factory<BillingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsStore> settingsProvider;

  public BillingManager_Factory(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public BillingManager get() {
    // No caching here: each call asks both providers again and returns a new BillingManager.
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static BillingManager_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<SettingsStore> settingsProvider) {
    return new BillingManager_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(settingsProvider));
  }

  public static BillingManager_Factory create(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    return new BillingManager_Factory(contextProvider, settingsProvider);
  }

  public static BillingManager newInstance(Context context, SettingsStore settings) {
    return new BillingManager(context, settings);
  }
}

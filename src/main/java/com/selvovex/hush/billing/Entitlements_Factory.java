/*
 * Builds Entitlements instances: get() pulls a SettingsStore and a Context from the stored
 * providers and passes them, in that order, to the constructor via newInstance. The create
 * overloads accept javax.inject or Dagger providers; the javax ones are wrapped first.
 */
package com.selvovex.hush.billing;

import android.content.Context;

import com.selvovex.hush.data.prefs.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class Entitlements_Factory implements Factory<Entitlements> {
  private final Provider<SettingsStore> settingsProvider;

  private final Provider<Context> contextProvider;

  public Entitlements_Factory(Provider<SettingsStore> settingsProvider,
      Provider<Context> contextProvider) {
    this.settingsProvider = settingsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public Entitlements get() {
    // Argument order is settings then context, the reverse of BillingManager_Factory, so the two
    // must not be swapped.
    return newInstance(settingsProvider.get(), contextProvider.get());
  }

  public static Entitlements_Factory create(javax.inject.Provider<SettingsStore> settingsProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new Entitlements_Factory(Providers.asDaggerProvider(settingsProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static Entitlements_Factory create(Provider<SettingsStore> settingsProvider,
      Provider<Context> contextProvider) {
    return new Entitlements_Factory(settingsProvider, contextProvider);
  }

  public static Entitlements newInstance(SettingsStore settings, Context context) {
    return new Entitlements(settings, context);
  }
}

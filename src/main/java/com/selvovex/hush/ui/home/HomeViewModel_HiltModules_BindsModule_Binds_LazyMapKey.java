/*
 * Records the class name used as the lazy map key for HomeViewModel's binding, next to a static
 * field whose declared type refers to HomeViewModel.
 */
package com.selvovex.hush.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.selvovex.hush.ui.home.HomeViewModel"; static HomeViewModel keepFieldType;
}

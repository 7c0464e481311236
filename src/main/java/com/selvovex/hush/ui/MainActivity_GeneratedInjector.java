/*
 * Declares the single hook through which a MainActivity gets its dependencies set.
 */
package com.selvovex.hush.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

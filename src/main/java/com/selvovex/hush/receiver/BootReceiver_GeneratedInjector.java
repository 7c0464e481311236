/*
 * Declares the single hook through which a BootReceiver gets its dependencies set.
 */
package com.selvovex.hush.receiver;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}

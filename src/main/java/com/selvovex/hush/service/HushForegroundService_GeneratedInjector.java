/*
 * Declares the single hook through which a HushForegroundService gets its dependencies set.
 */
package com.selvovex.hush.service;

public interface HushForegroundService_GeneratedInjector {
  void injectHushForegroundService(HushForegroundService hushForegroundService);
}

/*
 * Declares the single hook through which a HushTileService gets its dependencies set.
 */
package com.selvovex.hush.service;

public interface HushTileService_GeneratedInjector {
  void injectHushTileService(HushTileService hushTileService);
}

/*
 * Declares one method a component calls to fill a HushWidgetProvider's fields.
 */
package com.selvovex.hush.widget;

public interface HushWidgetProvider_GeneratedInjector {
  void injectHushWidgetProvider(HushWidgetProvider hushWidgetProvider);
}

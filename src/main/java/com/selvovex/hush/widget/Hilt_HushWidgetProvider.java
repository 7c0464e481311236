/*
 * Base of HushWidgetProvider. The first onReceive injects the receiver from the application's
 * graph, once, under a lock, since a receiver instance may be handed broadcasts from more than one
 * thread.
 */
package com.selvovex.hush.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_HushWidgetProvider extends AppWidgetProvider {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
    super.onReceive(context, intent);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((HushWidgetProvider_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectHushWidgetProvider(UnsafeCasts.<HushWidgetProvider>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}

/*
 * Declares the single hook through which an AlarmReceiver gets its dependencies set.
 */
package com.selvovex.hush.receiver;

public interface AlarmReceiver_GeneratedInjector {
  void injectAlarmReceiver(AlarmReceiver alarmReceiver);
}

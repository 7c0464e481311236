package com.selvovex.hush;

public interface HushApp_GeneratedInjector {
  void injectHushApp(HushApp hushApp);
}

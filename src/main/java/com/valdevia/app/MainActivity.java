/*
 * Capacitor bridge activity that registers VyloNativePlugin before super.onCreate starts the
 * bridge.
 */
package com.valdevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(VyloNativePlugin.class);
    super.onCreate(savedInstanceState);
  }
}

/*
 * Capacitor host activity; it registers GravesideArPlugin before super.onCreate builds the bridge.
 */
package com.jalsafen.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(GravesideArPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

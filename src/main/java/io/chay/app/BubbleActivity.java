/*
 * Capacitor activity hosting the web app, with its two plugins.
 */
package io.chay.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class BubbleActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ExternalLinkPlugin.class);
    registerPlugin(ChayConversationPlugin.class);
    // Plugins must be registered before super.onCreate builds the bridge.
    super.onCreate(savedInstanceState);
  }
}

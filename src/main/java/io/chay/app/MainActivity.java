/*
 * Main activity of the app: a Capacitor bridge activity that registers six native plugins, which
 * the web page it hosts can then call by name through that bridge.
 */
package io.chay.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Plugins are registered before super.onCreate, which builds the Capacitor bridge.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AndroidExoPlayerPlugin.class);
    registerPlugin(ChayTvPlugin.class);
    registerPlugin(ChayGaleriePlugin.class);
    registerPlugin(ChayConversationPlugin.class);
    registerPlugin(ExternalLinkPlugin.class);
    registerPlugin(ChayMiseAJourPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

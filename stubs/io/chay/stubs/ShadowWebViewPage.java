package io.chay.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in for the WebView's renderer: keeps every script that the app runs in the page (the
 * bridge's answers and events), where Robolectric's WebView keeps only the last one.
 */
@Implements(WebView.class)
public class ShadowWebViewPage extends ShadowWebView {
  static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    synchronized (scripts) {
      scripts.add(script);
    }
    super.evaluateJavascript(script, callback);
  }
}

package io.chay.stubs;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in for the WebView's renderer: keeps every script that the app runs in the page (the
 * bridge's answers and events), where Robolectric's WebView keeps only the last one, and takes the
 * size that its parent gives it, where Robolectric's stays 0 × 0.
 */
@Implements(WebView.class)
public class ShadowWebViewPage extends ShadowWebView {
  static final List<String> scripts = new ArrayList<>();
  @RealObject private WebView vue;

  @Implementation
  protected void onMeasure(int largeur, int hauteur) {
    ReflectionHelpers.callInstanceMethod(View.class, vue, "setMeasuredDimension",
        ClassParameter.from(int.class, View.MeasureSpec.getSize(largeur)),
        ClassParameter.from(int.class, View.MeasureSpec.getSize(hauteur)));
  }

  @Implementation
  protected boolean setFrame(int gauche, int haut, int droite, int bas) {
    return Shadow.directlyOn(vue, View.class, "setFrame", ClassParameter.from(int.class, gauche),
        ClassParameter.from(int.class, haut), ClassParameter.from(int.class, droite), ClassParameter.from(int.class, bas));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    synchronized (scripts) {
      scripts.add(script);
    }
    super.evaluateJavascript(script, callback);
  }
}

package io.chay.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: what Android does around the app and Robolectric does not, for the start and the
 * tests. It gives the WebView a provider package, has the gallery (MediaStore's provider), creates the app's services when the app binds or
 * starts them (and destroys them when stopped), and plays the page's side of Capacitor's bridge:
 * calls go to the "androidBridge" interface, answers and events come back as the scripts that the
 * app runs in the WebView.
 */
public final class Hote {
  private final Application application = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<JSONObject> recus = new ArrayList<>();
  private int lus = 0;
  private int appels = 0;
  private Consumer<JSONObject> ecouteur = message -> {};
  public ActivityController<? extends BridgeActivity> activite;
  public final GalerieMediaStore galerie = Robolectric.setupContentProvider(GalerieMediaStore.class, MediaStore.AUTHORITY);

  public Hote() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    synchronized (ShadowWebViewPage.scripts) {
      ShadowWebViewPage.scripts.clear();
    }
  }

  /** Closes the activity and destroys the services, as Android does when the app ends. */
  public void fermer() {
    if (activite != null) activite.pause().stop().destroy();
    for (ServiceController<? extends Service> controleur : services.values()) controleur.destroy();
    services.clear();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Each answer or event of the bridge, as it arrives. */
  public Hote ecouter(Consumer<JSONObject> ecouteur) {
    this.ecouteur = ecouteur;
    return this;
  }

  /** A service that the app binds with this action is created, as Android does, and its binder given. */
  public <S extends Service> S lier(Class<S> classe, String action) {
    ServiceController<S> controleur = Robolectric.buildService(classe).create();
    services.put(classe.getName(), controleur);
    ComponentName composant = new ComponentName(application, classe);
    shadowOf(application).setComponentNameAndServiceForBindService(
        composant, controleur.get().onBind(new Intent(action).setComponent(composant)));
    return controleur.get();
  }

  /** Starts the activity as the launcher (or a notification, with its intent) does. */
  public <A extends BridgeActivity> A lancer(Class<A> classe, Intent intent) {
    ActivityController<A> controleur = Robolectric.buildActivity(classe, intent).setup();
    activite = controleur;
    attendre(0);
    return controleur.get();
  }

  public WebView webView() {
    return activite.get().getBridge().getWebView();
  }

  /** The page's call of a plugin method; returns its callbackId. */
  public String appeler(String plugin, String methode, JSONObject options) throws Exception {
    String id = String.valueOf(++appels);
    JSONObject message = new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", methode).put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** The page's call, and its answer (waits up to 30 s of real time). */
  public JSONObject appelerEtAttendre(String plugin, String methode, JSONObject options) throws Exception {
    String id = appeler(plugin, methode, options);
    long fin = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < fin) {
      for (JSONObject recu : recus()) {
        if (id.equals(recu.optString("callbackId"))) return recu;
      }
      pas();
    }
    throw new AssertionError("Pas de réponse à " + plugin + "." + methode);
  }

  /** Lets the fake clock run for this long, as the page would wait. */
  public void attendre(long millisecondes) {
    do {
      pas();
      millisecondes -= 10;
    } while (millisecondes > 0);
  }

  /** What the page received so far. */
  public List<JSONObject> recus() {
    lire();
    return new ArrayList<>(recus);
  }

  private void pas() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    servicesDemandes();
    lire();
    try {
      Thread.sleep(1);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void lire() {
    List<String> scripts;
    synchronized (ShadowWebViewPage.scripts) {
      scripts = new ArrayList<>(ShadowWebViewPage.scripts.subList(lus, ShadowWebViewPage.scripts.size()));
      lus = ShadowWebViewPage.scripts.size();
    }
    String debut = "window.Capacitor.fromNative(";
    for (String script : scripts) {
      if (!script.startsWith(debut)) continue;
      try {
        JSONObject message = new JSONObject(script.substring(debut.length(), script.length() - 1));
        recus.add(message);
        ecouteur.accept(message);
      } catch (org.json.JSONException ignore) {
        // Not an answer of the bridge.
      }
    }
  }

  /** Services started or stopped by the app since the last step: created, started, destroyed. */
  private void servicesDemandes() {
    Intent intent;
    while ((intent = shadowOf(application).getNextStartedService()) != null) {
      String nom = intent.getComponent().getClassName();
      ServiceController<? extends Service> controleur = services.get(nom);
      if (controleur == null) {
        try {
          controleur = Robolectric.buildService(Class.forName(nom).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        services.put(nom, controleur);
      }
      controleur.withIntent(intent).startCommand(0, 1);
    }
    while ((intent = shadowOf(application).getNextStoppedService()) != null) {
      ServiceController<? extends Service> controleur = services.remove(intent.getComponent().getClassName());
      if (controleur != null) controleur.destroy();
    }
    for (String nom : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(nom).get()).isStoppedBySelf()) services.remove(nom).destroy();
    }
  }

  /** The running instance of an app service, or null. */
  public <S extends Service> S service(Class<S> classe) {
    ServiceController<? extends Service> controleur = services.get(classe.getName());
    return controleur == null ? null : classe.cast(controleur.get());
  }
}

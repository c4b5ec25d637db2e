/*
 * Robolectric tests of the app as a whole: a launcher start brings up all six plugins, a bubble
 * start brings up its plugins without ChayTv, and an update runs from the download, through the
 * install confirmation, to the failure events the page receives. The static helpers here are
 * shared by the other test classes through static imports. They start the app, build call options,
 * and read answers and events out of what the page received. Each test keeps its Hote in a field
 * so that the After method can shut it down.
 */
package io.chay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import androidx.media3.session.MediaSessionService;

import com.sun.net.httpserver.HttpServer;

import io.chay.stubs.Hote;
import io.chay.stubs.ShadowSessionConfirmation;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by the tests that start the app; it stays null in the test that only drives receivers,
   * which fermer allows for.
   */
  private Hote hote;

  @After
  public void fermer() {
    if (hote != null) hote.fermer();
  }

  /** The app as the launcher starts it, with the media session service that it binds. */
  static Hote demarrer(Intent intent) {
    Hote hote = new Hote();
    // Registered with the host before lancer, so it is in place when MainActivity starts.
    hote.lier(ChayMediaSessionService.class, MediaSessionService.SERVICE_INTERFACE);
    hote.lancer(MainActivity.class, intent);
    return hote;
  }

  static Hote demarrer() {
    // Same action and category as a home-screen start, so MainActivity sees an ordinary launch
    // rather than one from a notification.
    return demarrer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  static JSONObject options(Object... cleValeur) throws Exception {
    JSONObject options = new JSONObject();
    // Keys and values alternate: options("url", "x", "type", "y") gives {"url":"x","type":"y"}. An
    // odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
    // ClassCastException.
    for (int i = 0; i < cleValeur.length; i += 2) options.put((String) cleValeur[i], cleValeur[i + 1]);
    return options;
  }

  static String erreur(JSONObject reponse) throws Exception {
    // Fails the test, with the whole answer as its message, if the call succeeded; otherwise the
    // error message is returned, or an empty string when error has no message.
    assertFalse(reponse.toString(), reponse.getBoolean("success"));
    return reponse.optJSONObject("error").optString("message");
  }

  /** The page's answer under this callbackId, or null. */
  static JSONObject reponse(Hote hote, String callbackId) {
    // Scans everything the page has received so far and returns the first match, so a callbackId
    // answered twice yields its first answer.
    for (JSONObject recu : hote.recus()) if (callbackId.equals(recu.optString("callbackId"))) return recu;
    return null;
  }

  /** The last event that the page received from this plugin under this listener's callbackId. */
  static JSONObject evenement(Hote hote, String callbackId) {
    JSONObject dernier = null;
    // Keeps overwriting, so the result is the data of the latest match; it is null if nothing has
    // arrived yet or the latest match has no data object.
    for (JSONObject recu : hote.recus()) if (callbackId.equals(recu.optString("callbackId"))) dernier = recu.optJSONObject("data");
    return dernier;
  }

  @Test
  public void leLanceurDemarreLesSixPlugins() throws Exception {
    // One call per plugin: an expected error text proves as well as a success that the plugin is
    // registered and answered.
    hote = demarrer();
    // From a plain launcher start, lancement reports that the app was not opened from a
    // notification.
    assertFalse(hote.appelerEtAttendre("ChayConversation", "lancement", null).getJSONObject("data").getBoolean("notification"));
    assertTrue(hote.appelerEtAttendre("AndroidExoPlayer", "setFondu", options("actif", false)).getBoolean("success"));
    assertFalse(hote.appelerEtAttendre("ChayTv", "etat", null).getJSONObject("data").getBoolean("actif"));
    assertEquals("Le fichier n'est pas une image.",
        erreur(hote.appelerEtAttendre("ChayGalerie", "enregistrerImage", options("donnees", "AA==", "type", "text/plain"))));
    assertEquals("L’URL du lien externe est invalide.",
        erreur(hote.appelerEtAttendre("AndroidExternalLink", "open", options("url", "mailto:a@b.c"))));
    // ftp fails the scheme check in installer, so the call is rejected before any download thread
    // starts.
    assertEquals("Adresse de la mise à jour invalide.",
        erreur(hote.appelerEtAttendre("ChayMiseAJour", "installer", options("url", "ftp://chay.io/app.apk"))));
  }

  @Test
  public void laBulleDemarreSesDeuxPlugins() throws Exception {
    hote = new Hote();
    // BubbleActivity is launched on its own, without the media session binding that demarrer adds.
    BubbleActivity bulle = hote.lancer(BubbleActivity.class, new Intent(app, BubbleActivity.class));
    assertTrue(hote.appelerEtAttendre("ChayConversation", "lancement", null).getJSONObject("data").getBoolean("notification"));
    assertEquals("L’URL du lien externe est invalide.", erreur(hote.appelerEtAttendre("AndroidExternalLink", "open", options("url", "http:x"))));
    // ChayTv is not registered in the bubble's bridge, so getPlugin returns null.
    assertNull(bulle.getBridge().getPlugin("ChayTv"));
  }

  @Test
  public void uneMiseAJourAttendLaConfirmationDeLUtilisateur() throws Exception {
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serveur.createContext("/chay.apk", echange -> {
      byte[] apk = "PK-apk".getBytes();
      // The body only has to be downloadable; its length is sent as Content-Length, which
      // openWrite receives as the session size.
      echange.sendResponseHeaders(200, apk.length);
      echange.getResponseBody().write(apk);
      echange.close();
    });
    serveur.start();
    try {
      hote = demarrer();
      // Listens for echec, the event signalerEchec sends; the returned callbackId tags every such
      // event later.
      String ecoute = hote.appeler("ChayMiseAJour", "addListener", options("eventName", "echec"));
      String adresse = "http://127.0.0.1:" + serveur.getAddress().getPort();
      // The user refuses the first update and accepts the second: only the refusal reaches the page.
      for (boolean acceptee : new boolean[] {false, true}) {
        // installer resolves once the session is committed, before the user has answered.
        assertTrue(hote.appelerEtAttendre("ChayMiseAJour", "installer", options("url", adresse + "/chay.apk")).getBoolean("success"));
        // Leaves time for the committed session to ask for confirmation.
        hote.attendre(100);
        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", ouverte.getAction());
        assertTrue((ouverte.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Answers as the user would; a refusal must make MiseAJourReceiver send one echec event.
        ShadowSessionConfirmation.repondre(ouverte, acceptee);
        hote.attendre(100);
      }
      List<String> echecs = new ArrayList<>();
      for (JSONObject recu : hote.recus()) if (ecoute.equals(recu.optString("callbackId"))) echecs.add(recu.getJSONObject("data").getString("message"));
      // Exactly one failure comes through, the refusal, reported as cancelled; the accepted
      // install sends nothing.
      assertEquals(List.of("Installation annulée."), echecs);
      // A missing file gives 404, which ecrireEtValider turns into an IOException before writing
      // anything, so the session is abandoned and the call is rejected with that text.
      assertEquals("Téléchargement de la mise à jour impossible (HTTP 404).",
          erreur(hote.appelerEtAttendre("ChayMiseAJour", "installer", options("url", adresse + "/absent.apk"))));
    } finally {
      serveur.stop(0);
    }
  }

  @Test
  public void leRecepteurTransmetChaqueEchec() throws Exception {
    hote = demarrer();
    String ecoute = hote.appeler("ChayMiseAJour", "addListener", options("eventName", "echec"));
    // Lets the addListener call finish before any receiver event is sent.
    hote.attendre(0);
    // Each status is paired by index with the text the page must receive for it.
    int[] statuts = {PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_STORAGE,
        PackageInstaller.STATUS_FAILURE_INVALID};
    String[] messages = {"Cette version ne peut pas remplacer l'application installée.",
        "Pas assez de place sur le téléphone.", "L'installation a échoué."};
    for (int i = 0; i < statuts.length; i++) {
      // The receiver is called directly with only the status extra, as the installer would fill it
      // in.
      new MiseAJourReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statuts[i]));
      hote.attendre(0);
      // evenement returns the latest event, so each check sees the message of the current
      // iteration.
      assertEquals(messages[i], evenement(hote, ecoute).getString("message"));
    }
  }

  @Test
  public void apresLaMiseAJourLaNotificationDonneLaVersion() throws Exception {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Boot is not an action this receiver reacts to, so no notification is posted yet.
    new MiseAJourTermineeReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    // Reinstalls the package with a new versionName, which the notification text must show.
    info.versionName = "2.1";
    shadowOf(app.getPackageManager()).installPackage(info);
    // After the package-replaced broadcast the notification is posted under
    // MiseAJourTermineeReceiver.ID.
    new MiseAJourTermineeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    Notification n = shadowOf(notifications).getNotification(MiseAJourTermineeReceiver.ID);
    assertNotNull(n);
    assertEquals("Chay est à jour", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Version 2.1 · Touche pour ouvrir l'application.", n.extras.getString(Notification.EXTRA_TEXT));
  }
}

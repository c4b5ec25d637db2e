package io.chay.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.session.MediaSessionService;

import io.chay.stubs.Chromecast;
import io.chay.stubs.Hote;
import io.chay.stubs.ShadowSessionConfirmation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android (here Robolectric) starts MainActivity from the launcher, then this plays the
 * web page's part. It reads the page's calls from a file, one JSON object a line
 * ({"pluginId", "methodName", "options"}, {"attendre": ms} to let time pass, or {"confirmer": true or
 * false}, the user's answer to an install confirmation), posts each to the
 * bridge as the page does, waits for its answer and prints every answer and event sent back.
 * mvn -q test-compile exec:exec -Dpage=FILE
 */
public final class Demarrage {
  public static void main(String[] args) {
    System.setProperty("chay.page", args.length > 0 ? args[0] : "start/exemple.jsonl");
    Result resultat = new JUnitCore().run(Page.class);
    for (Failure echec : resultat.getFailures()) System.err.println(echec.getTrace());
    System.exit(resultat.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Page {
    @Test
    public void lire() throws Exception {
      // -Dchay.chromecast=NAME: a Chromecast stand-in switched on on the network, with Play services.
      if (!System.getProperty("chay.chromecast", "").isEmpty()) Chromecast.allumer(System.getProperty("chay.chromecast"));
      Hote hote = new Hote().ecouter(recu -> System.out.println("← " + recu));
      hote.lier(ChayMediaSessionService.class, MediaSessionService.SERVICE_INTERFACE);
      hote.lancer(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
      System.out.println("MainActivity démarrée");
      for (String ligne : Files.readAllLines(Paths.get(System.getProperty("chay.page")), StandardCharsets.UTF_8)) {
        if (ligne.isBlank()) continue;
        JSONObject appel = new JSONObject(ligne);
        if (appel.has("attendre")) {
          hote.attendre(appel.getLong("attendre"));
          continue;
        }
        if (appel.has("confirmer")) {
          // The user's answer to the system's install confirmation that the app opened last.
          Intent ouverte = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
          System.out.println("Fenêtre ouverte : " + ouverte + (appel.getBoolean("confirmer") ? " → acceptée" : " → refusée"));
          ShadowSessionConfirmation.repondre(ouverte, appel.getBoolean("confirmer"));
          hote.attendre(100);
          continue;
        }
        System.out.println("→ " + appel);
        String methode = appel.getString("methodName");
        if ("addListener".equals(methode)) {
          hote.appeler(appel.getString("pluginId"), methode, appel.optJSONObject("options"));
          hote.attendre(0);
        } else {
          try {
            hote.appelerEtAttendre(appel.getString("pluginId"), methode, appel.optJSONObject("options"));
          } catch (AssertionError sansReponse) {
            System.out.println("  (pas de réponse)");
          }
        }
      }
      hote.attendre(500);
      hote.galerie.lignes.forEach((image, valeurs) -> System.out.println("Galerie : " + image + " " + valeurs));
    }
  }
}

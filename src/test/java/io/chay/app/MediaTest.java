/*
 * Robolectric tests that drive the AndroidExoPlayer plugin through the bridge as the page would,
 * then check the session service's ExoPlayer directly. A loopback HTTP server shared by the class
 * generates WAV files whose length in seconds is the number in the path, so each test picks its
 * track lengths by URL. Each test first calls demarrer, which starts the app and subscribes to
 * playbackState. etat reads that listener's events, while lecteur and champ read private fields of
 * the service and plugin by reflection. jusqua advances fake time in 10 ms steps, and fermer
 * switches crossfade off and closes the host after every test.
 */
package io.chay.app;

import static io.chay.app.AppTest.erreur;
import static io.chay.app.AppTest.evenement;
import static io.chay.app.AppTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import io.chay.stubs.Hote;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  /**
   * Shared by all tests: started once in servir and stopped in arreterServeur.
   */
  private static HttpServer serveur;
  /**
   * Package-visible so TvTest can build media URLs on the same server. It ends with a slash, so a
   * file name is appended directly.
   */
  static String base;
  private final Application app = RuntimeEnvironment.getApplication();
  private Hote hote;
  /**
   * What hote.appeler returned for the playbackState addListener call; etat hands it to evenement
   * to read that listener's events.
   */
  private String ecoute;

  /** Serves /N.wav: N seconds of 8 kHz mono PCM, made here; a name without a number is not found. */
  @BeforeClass
  public static void servir() throws Exception {
    // Port 0 lets the system choose a free port; base records the one chosen.
    serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serveur.createContext("/", echange -> {
      // Only the path is searched, not the query, so /4.wav?b4 yields 4. The query only keeps URLs
      // for files of equal length distinct.
      String chiffres = echange.getRequestURI().getPath().replaceAll("\\D", "");
      // A path with no digit, such as /absent.wav, gets 404 with no body (length -1). The first
      // test relies on this to cause a player error.
      if (chiffres.isEmpty()) {
        echange.sendResponseHeaders(404, -1);
        echange.close();
        return;
      }
      int secondes = Integer.parseInt(chiffres);
      // 8000 samples a second of 2 bytes each make 16000 data bytes per second after the 44-byte
      // header, so /3.wav is 44 + 48000 = 48044 bytes.
      ByteBuffer wav = ByteBuffer.allocate(44 + secondes * 16000).order(ByteOrder.LITTLE_ENDIAN);
      // Little-endian RIFF header: chunk size 36 + data size, then a 16-byte fmt chunk with format
      // 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second and 2-byte frames of 16 bits, then the
      // data chunk size.
      wav.put("RIFF".getBytes()).putInt(36 + secondes * 16000).put("WAVEfmt ".getBytes()).putInt(16)
          .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
          .put("data".getBytes()).putInt(secondes * 16000);
      // Fills exactly the data part with secondes × 8000 samples of a quiet sine, so the buffer's
      // capacity matches the length announced below.
      for (int i = 0; i < secondes * 8000; i++) wav.putShort((short) (4000 * Math.sin(i / 3.0)));
      echange.getResponseHeaders().add("Content-Type", "audio/wav");
      echange.sendResponseHeaders(200, wav.capacity());
      echange.getResponseBody().write(wav.array());
      echange.close();
    });
    serveur.start();
    base = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
  }

  @AfterClass
  public static void arreterServeur() {
    serveur.stop(0);
  }

  @After
  public void fermer() {
    // The crossfade flag is static in the service, so a test that turned it on would otherwise
    // leave it on for the next test.
    ChayMediaSessionService.definirFondu(false);
    if (hote != null) hote.fermer();
  }

  private void demarrer() throws Exception {
    hote = AppTest.demarrer();
    ecoute = hote.appeler("AndroidExoPlayer", "addListener", options("eventName", "playbackState"));
  }

  private JSONObject appeler(String methode, Object... cleValeur) throws Exception {
    return hote.appelerEtAttendre("AndroidExoPlayer", methode, options(cleValeur));
  }

  /** Lets the clock run until the condition holds (10 s of fake time at most). */
  private void jusqua(Callable<Boolean> condition) throws Exception {
    // The condition is tested before each step, so one that is already true returns at once. The
    // assertion fails on the 1001st false result.
    for (int i = 0; !condition.call(); i++) {
      assertTrue("délai dépassé", i < 1000);
      hote.attendre(10);
    }
  }

  private JSONObject etat() {
    return evenement(hote, ecoute);
  }

  private static Object champ(Object objet, String nom) throws Exception {
    // getDeclaredField looks only at the object's runtime class, not its superclasses, so the
    // field must be declared there.
    Field champ = objet.getClass().getDeclaredField(nom);
    champ.setAccessible(true);
    return champ.get(objet);
  }

  /** The session's player in ChayMediaSessionService. */
  private ExoPlayer lecteur() throws Exception {
    return (ExoPlayer) champ(hote.service(ChayMediaSessionService.class), "player");
  }

  private static JSONArray file(String... ids) throws Exception {
    JSONArray file = new JSONArray();
    // Each id supplies both the file, from its digits, and the query, from itself: a4 becomes base
    // + 4.wav?a4 with queueId a4. Several entries thus share the 4-second file under different
    // URLs.
    for (String id : ids) file.put(new JSONObject().put("url", base + id.replaceAll("\\D", "") + ".wav?" + id).put("queueId", id));
    return file;
  }

  private String ordre() throws Exception {
    StringBuilder ordre = new StringBuilder();
    // Media ids joined by spaces. The assertions expect them to equal the queueIds given, for
    // example a4 b4 c4.
    for (int i = 0; i < lecteur().getMediaItemCount(); i++) ordre.append(lecteur().getMediaItemAt(i).mediaId).append(' ');
    return ordre.toString().trim();
  }

  @Test
  public void unMediaJoueEtLaPageSuitSaProgressionJusquALaFin() throws Exception {
    demarrer();
    // 3.wav lasts 3 s, which the duration check below expects.
    assertTrue(appeler("playMedia", "url", base + "3.wav", "queueId", "q1").getBoolean("success"));
    jusqua(() -> etat().getBoolean("isPlaying"));
    JSONObject etat = etat();
    assertEquals(base + "3.wav", etat.getString("source"));
    assertEquals("q1", etat.getString("queueId"));
    assertTrue(etat.getBoolean("isPlaying"));
    assertEquals(3.0, etat.getDouble("duration"), 0.01);
    assertTrue(etat.getDouble("bufferedRatio") > 0 && etat.getDouble("bufferedRatio") <= 1);
    // etat holds the snapshot taken when playing began, so this waits for more than 0.4 s of
    // progress beyond it.
    jusqua(() -> etat().getDouble("currentTime") > etat.getDouble("currentTime") + 0.4);
    jusqua(() -> etat().getBoolean("isEnded"));
    assertFalse(etat().getBoolean("isPlaying"));
    assertEquals(1.0, etat().getDouble("bufferedRatio"), 0);
    assertTrue(appeler("resumeMedia").getBoolean("success"));
    // After the end, resuming starts again near the beginning rather than staying at 3 s.
    jusqua(() -> etat().getBoolean("isPlaying") && etat().getDouble("currentTime") < 1);
    // A file: URL is refused at once with this message.
    assertEquals("L’URL du média est invalide.", erreur(appeler("playMedia", "url", "file:///sdcard/a.wav")));
    appeler("playMedia", "url", base + "absent.wav");
    // absent.wav has no digit, so the server answers 404; the failure arrives as an event whose
    // data carries an error.
    jusqua(() -> hote.recus().stream().anyMatch(recu -> recu.optJSONObject("data") != null && recu.optJSONObject("data").has("error")));
  }

  @Test
  public void uneFileCommenceAuMediaDemandeEtResteEnPlaceQuandElleEstLaMeme() throws Exception {
    demarrer();
    JSONArray file = file("a4", "b4", "c4");
    // An ftp entry is added to the queue; the order checked below shows that it is left out.
    file.put(new JSONObject().put("url", "ftp://x/y.wav"));
    // The url points at b4, but queueId c4 decides the starting item, index 2, starting at 1.5 s.
    appeler("playMedia", "url", base + "4.wav?b4", "queue", file, "queueId", "c4", "initialPositionSeconds", 1.5);
    hote.attendre(300);
    assertEquals("a4 b4 c4", ordre());
    assertEquals(2, lecteur().getCurrentMediaItemIndex());
    assertTrue(lecteur().getCurrentPosition() >= 1500);
    appeler("seekMedia", "positionSeconds", 3);
    // Same queue and same current queueId: the queue stays in place, and the position reached by
    // the seek to 3 s is kept even though 0 is asked for.
    appeler("playMedia", "url", base + "4.wav?c4", "queue", file, "queueId", "c4", "initialPositionSeconds", 0);
    assertTrue("gardée", lecteur().getCurrentPosition() >= 3000);
    // queueIndex 9 is out of range, and the URL matching a4 chooses index 0.
    appeler("playMedia", "url", base + "4.wav?a4", "queue", file("a4", "b4", "c4"), "queueIndex", 9);
    assertEquals("par l'URL", 0, lecteur().getCurrentMediaItemIndex());
    // No entry matches the z URL, so the out-of-range index 9 is clamped to the last entry, index
    // 1.
    appeler("playMedia", "url", base + "4.wav?z", "queue", file("a4", "b4"), "queueIndex", 9);
    assertEquals("index borné", 1, lecteur().getCurrentMediaItemIndex());
  }

  @Test
  public void lesCommandesPilotentLeLecteurDeLaSession() throws Exception {
    demarrer();
    appeler("playMedia", "url", base + "4.wav");
    hote.attendre(300);
    appeler("pauseMedia");
    assertFalse(lecteur().getPlayWhenReady());
    // Negative seeks are clamped to 0 ms.
    appeler("seekMedia", "positionSeconds", -4);
    assertEquals(0, lecteur().getCurrentPosition());
    // Seconds become milliseconds: 2.5 → 2500.
    appeler("seekMedia", "positionSeconds", 2.5);
    assertEquals(2500, lecteur().getCurrentPosition());
    appeler("resumeMedia");
    assertTrue(lecteur().getPlayWhenReady());
    // Volume is clamped to 0..1: 3 → 1, −1 → 0.
    appeler("setVolume", "volume", 3);
    assertEquals(1f, lecteur().getVolume(), 0);
    appeler("setVolume", "volume", -1);
    assertEquals(0f, lecteur().getVolume(), 0);
    appeler("setVolume", "volume", 0.4);
    assertEquals(0.4f, lecteur().getVolume(), 0.001);
    appeler("setRepeatMode", "mode", "one");
    assertEquals(Player.REPEAT_MODE_ONE, lecteur().getRepeatMode());
    appeler("setRepeatMode", "mode", "all");
    assertEquals(Player.REPEAT_MODE_ALL, lecteur().getRepeatMode());
    // An unknown mode falls back to off.
    appeler("setRepeatMode", "mode", "toujours");
    assertEquals(Player.REPEAT_MODE_OFF, lecteur().getRepeatMode());
    // Stopping empties the playlist, and the state event then reports an empty source and queueId.
    appeler("stopMedia");
    assertEquals(0, lecteur().getMediaItemCount());
    assertEquals("", etat().getString("source"));
    assertEquals("", etat().getString("queueId"));
  }

  @Test
  public void reordonnerPlaceChaqueIdentifiantConnuALaSuite() throws Exception {
    demarrer();
    appeler("playMedia", "url", base + "4.wav?a4", "queue", file("a4", "b4", "c4", "d4"));
    // Known ids move to the front in the given order. x and null are skipped, and the rest keep
    // their relative order: a4 b4 c4 d4 → c4 a4 b4 d4.
    appeler("reorderQueue", "queueIds", new JSONArray().put("c4").put("x").put(JSONObject.NULL).put("a4"));
    assertEquals("c4 a4 b4 d4", ordre());
    // A repeated id counts once: from c4 a4 b4 d4, d4 then b4 go first, followed by c4 a4.
    appeler("reorderQueue", "queueIds", new JSONArray().put("d4").put("d4").put("b4"));
    assertEquals("d4 b4 c4 a4", ordre());
    // Without queueIds the call still succeeds and leaves the order unchanged.
    assertTrue(appeler("reorderQueue").getBoolean("success"));
    assertEquals("d4 b4 c4 a4", ordre());
  }

  @Test
  public void leFonduLanceLaPisteSuivanteEtLuiPasseLaSession() throws Exception {
    demarrer();
    appeler("setFondu", "actif", true);
    appeler("setRepeatMode", "mode", "all");
    // Two 12-second tracks, long enough to crossfade.
    appeler("playMedia", "url", base + "12.wav?a12", "queue", file("a12", "b12"));
    ExoPlayer premier = lecteur();
    // Shuffle is set on the player itself, not through the plugin, to check that the second player
    // inherits it.
    premier.setShuffleModeEnabled(true);
    appeler("seekMedia", "positionSeconds", 5);
    ChayMediaSessionService service = hote.service(ChayMediaSessionService.class);
    // suivant, the service's second player, exists only while a crossfade runs.
    jusqua(() -> champ(service, "suivant") != null);
    // After the seek to 5 s, the crossfade does not begin before about 7 s into the 12 s track; at
    // least 6900 ms is required here.
    assertTrue(premier.getCurrentPosition() >= 7000 - 100);
    ExoPlayer second = (ExoPlayer) champ(service, "suivant");
    // The second player starts on the next item, index 1.
    assertEquals(1, second.getCurrentMediaItemIndex());
    assertTrue("lecture aléatoire gardée", second.getShuffleModeEnabled());
    // The volumes cross: the new player rises from 0 while the old one falls from 1.
    jusqua(() -> second.getVolume() > 0 && premier.getVolume() < 1);
    // When the fade ends, suivant is cleared and the service's player field holds the second
    // player. The media session is handed to that player, and its volume is back to 1.
    jusqua(() -> champ(service, "suivant") == null);
    assertTrue(lecteur() == second);
    assertTrue(((MediaSession) champ(service, "mediaSession")).getPlayer() == second);
    assertEquals(1f, second.getVolume(), 0);
  }

  @Test
  public void lesPistesDeMoinsDeDixSecondesNeFondentPas() throws Exception {
    demarrer();
    appeler("setFondu", "actif", true);
    // 4-second tracks are shorter than the 10 s a crossfade needs.
    appeler("playMedia", "url", base + "4.wav?a4", "queue", file("a4", "b4"));
    ChayMediaSessionService service = hote.service(ChayMediaSessionService.class);
    jusqua(() -> {
      // Checked on every step of the wait: no second player may appear while playback moves on to
      // index 1 by itself.
      assertNull(champ(service, "suivant"));
      return lecteur().getCurrentMediaItemIndex() == 1;
    });
  }

  @Test
  public void pauseOuFonduCoupeAnnulentLeFonduEnCours() throws Exception {
    demarrer();
    appeler("setFondu", "actif", true);
    appeler("playMedia", "url", base + "12.wav?a12", "queue", file("a12", "b12"));
    // 7.5 s into a 12 s track is past the point where a crossfade starts.
    appeler("seekMedia", "positionSeconds", 7.5);
    ChayMediaSessionService service = hote.service(ChayMediaSessionService.class);
    jusqua(() -> champ(service, "suivant") != null);
    jusqua(() -> ((ExoPlayer) champ(service, "suivant")).getVolume() > 0);
    // Pausing during a fade drops the second player and restores the current player's full volume.
    appeler("pauseMedia");
    hote.attendre(100);
    assertNull(champ(service, "suivant"));
    assertEquals(1f, lecteur().getVolume(), 0);
    appeler("seekMedia", "positionSeconds", 7.5);
    appeler("resumeMedia");
    jusqua(() -> champ(service, "suivant") != null);
    // Turning crossfade off mid-fade has the same effect at once, with no time passing.
    appeler("setFondu", "actif", false);
    assertNull(champ(service, "suivant"));
    assertEquals(1f, lecteur().getVolume(), 0);
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xxhdpi")
  public void laSurfaceVideoSuitLeCadreDeLaPageEtLePleinEcran() throws Exception {
    demarrer();
    // A second listener, on fullscreen events, read after the video is hidden.
    String plein = hote.appeler("AndroidExoPlayer", "addListener", options("eventName", "fullscreen"));
    // Page coordinates for a 360-wide viewport. With w360dp at xxhdpi the factor is 3, so 320×180
    // at (20, 10) becomes 960×540 at (60, 30).
    appeler("setVideoBounds", "visible", true, "left", 20, "top", 10, "width", 320, "height", 180, "viewportWidth", 360);
    // playerView is a private field of the plugin instance that the bridge holds.
    PlayerView vue = (PlayerView) champ(hote.activite.get().getBridge().getPlugin("AndroidExoPlayer").getInstance(), "playerView");
    FrameLayout.LayoutParams cadre = (FrameLayout.LayoutParams) vue.getLayoutParams();
    assertEquals(View.VISIBLE, vue.getVisibility());
    assertEquals(960, cadre.width);
    assertEquals(540, cadre.height);
    assertEquals(60, cadre.leftMargin);
    assertEquals(30, cadre.topMargin);
    // Fullscreen makes the view fill its parent and requests sensor landscape.
    appeler("setFullscreen", "active", true);
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, vue.getLayoutParams().width);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, hote.activite.get().getRequestedOrientation());
    // Hiding the video also leaves fullscreen: an event with active false is sent and the
    // orientation request is released.
    appeler("setVideoBounds", "visible", false);
    assertEquals(View.GONE, vue.getVisibility());
    assertFalse(evenement(hote, plein).getBoolean("active"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, hote.activite.get().getRequestedOrientation());
    // setImmersif sets and releases the same landscape request, independent of the video.
    appeler("setImmersif", "active", true);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, hote.activite.get().getRequestedOrientation());
    appeler("setImmersif", "active", false);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, hote.activite.get().getRequestedOrientation());
  }

  @Test
  public void laNotificationDuMediaOuvreSaRoute() throws Exception {
    demarrer();
    // Route openings reach the page through the ChayConversation plugin's ouvrir event.
    String ouvrir = hote.appeler("ChayConversation", "addListener", options("eventName", "ouvrir"));
    appeler("playMedia", "url", base + "4.wav", "route", "/albums/7?piste=2");
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // The notification appears only after time passes, so wait until one exists.
    jusqua(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    assertEquals("Lecture en cours", notifications.getNotificationChannel("chay_now_playing").getName());
    assertEquals(R.drawable.ic_stat_chay, shadowOf(notifications).getAllNotifications().get(0).getSmallIcon().getResId());
    // The session activity is what the notification opens; delivering its saved intent to the
    // running activity acts as the user's tap.
    PendingIntent session = ((MediaSession) champ(hote.service(ChayMediaSessionService.class), "mediaSession")).getSessionActivity();
    hote.activite.newIntent(shadowOf(session).getSavedIntent());
    hote.attendre(0);
    // The route, query included, comes back to the page unchanged.
    assertEquals("/albums/7?piste=2", evenement(hote, ouvrir).getString("route"));
    // A route starting with // names another host. The session activity then opens MainActivity
    // plainly, with an action but no RouteMedia.EXTRA.
    appeler("playMedia", "url", base + "4.wav", "route", "//ailleurs.org/x");
    Intent sansRoute = shadowOf(((MediaSession) champ(hote.service(ChayMediaSessionService.class), "mediaSession")).getSessionActivity()).getSavedIntent();
    assertEquals(MainActivity.class.getName(), sansRoute.getComponent().getClassName());
    assertFalse(sansRoute.hasExtra(RouteMedia.EXTRA));
    assertNotNull(sansRoute.getAction());
  }
}


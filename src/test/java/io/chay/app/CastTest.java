/*
 * Robolectric tests of casting through ChayTv to a simulated Chromecast, with a simulated DLNA TV
 * of the same name on the network. They check that a search lists such a screen only once, as
 * Cast. They check that lancer loads the media with the right stream type, metadata and start
 * position, and that the page's commands drive playback and volume. Ending from the notification,
 * stopping, a vanished device and missing Google services must each reach the page as the expected
 * answer or event. Media files come from MediaTest's server, which is started once for the whole
 * class.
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

import android.app.Notification;
import android.app.NotificationManager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import io.chay.stubs.Chromecast;
import io.chay.stubs.Hote;
import io.chay.stubs.TvDlna;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
  private Hote hote;
  /**
   * Opened only by chercher and closed after each test.
   */
  private TvDlna dlna;

  @BeforeClass
  public static void servir() throws Exception {
    // One media server for all tests of the class; MediaTest.base is its address.
    MediaTest.servir();
  }

  @AfterClass
  public static void arreterServeur() {
    MediaTest.arreterServeur();
  }

  @After
  public void fermer() throws Exception {
    if (hote != null) hote.fermer();
    if (dlna != null) dlna.close();
    // Static reset of the simulated Chromecast, so no device from one test remains for the next.
    Chromecast.reinitialiser();
    // A new process for the next test: MediaRouter's and ChromecastTv's application are this test's.
    for (java.lang.reflect.Field statique : new java.lang.reflect.Field[] {
        androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal"), ChromecastTv.class.getDeclaredField("appli")}) {
      // Both fields are private and static, so they are cleared through reflection; the next test
      // then starts without this test's application.
      statique.setAccessible(true);
      statique.set(null, null);
    }
  }

  /**
   * Calls a ChayTv method with key/value options and waits for its JSON answer.
   */
  private JSONObject tv(String methode, Object... cleValeur) throws Exception {
    return hote.appelerEtAttendre("ChayTv", methode, options(cleValeur));
  }

  /** The app, a Chromecast and a DLNA TV of the same name; the search lists the screen once, as Cast. */
  private String chercher(Chromecast chromecast) throws Exception {
    dlna = new TvDlna(chromecast.nom, 0);
    // The SSDP search is aimed at the simulated DLNA TV's port through this system property.
    System.setProperty("chay.ssdp.port", "" + dlna.portSsdp());
    hote = AppTest.demarrer();
    JSONArray trouvees = tv("chercher").getJSONObject("data").getJSONArray("appareils");
    assertEquals(1, trouvees.length());
    assertEquals("Chromecast", trouvees.getJSONObject(0).getString("modele"));
    assertEquals(chromecast.nom, trouvees.getJSONObject(0).getString("nom"));
    // The cast: prefix marks a Cast entry; lancer takes this id back.
    assertTrue(trouvees.getJSONObject(0).getString("id").startsWith("cast:"));
    return trouvees.getJSONObject(0).getString("id");
  }

  @Test
  public void leChromecastTrouveLitLeMediaEtObeitALaPage() throws Exception {
    Chromecast chromecast = Chromecast.allumer("Salon");
    String id = chercher(chromecast);
    // Listens for fin, which must arrive once the session is ended from the notification.
    String fin = hote.appeler("ChayTv", "addListener", options("eventName", "fin"));
    assertEquals("Salon", tv("lancer", "id", id, "url", MediaTest.base + "12.wav", "titre", "Chanson", "position", 5.5)
        .getJSONObject("data").getString("nom"));
    MediaInfo media = chromecast.charge.getMediaInfo();
    // The device does not get the file's own address but a local http address containing /m/.
    assertTrue(media.getContentId(), media.getContentId().startsWith("http://127.0.0.1:") && media.getContentId().contains("/m/"));
    // 44 + 12 × 16000 = 192044 bytes, the whole of 12.wav as the simulated device read it.
    assertEquals(44 + 12 * 16000, chromecast.lu.octets);
    assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
    assertEquals(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, media.getMetadata().getMediaType());
    assertEquals("Chanson", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    // The position of 5.5 seconds is sent in milliseconds: 5500.
    assertEquals(5500, chromecast.charge.getCurrentTime());
    Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(ChayTvService.ID);
    assertEquals("Diffusion sur Salon", n.extras.getString(Notification.EXTRA_TITLE));
    JSONObject etat = tv("etat").getJSONObject("data");
    assertEquals("PLAYING", etat.getString("etat"));
    assertEquals(12, etat.getInt("duree"));
    // At least 5, since the position comes back as a whole number and playback may have gone on.
    assertTrue(etat.getInt("position") >= 5);
    tv("commande", "action", "pause");
    // A seek to -3 lands at 0, as the following etat shows.
    tv("commande", "action", "aller", "position", -3);
    assertEquals("PAUSED_PLAYBACK", tv("etat").getJSONObject("data").getString("etat"));
    assertEquals(0, tv("etat").getJSONObject("data").getInt("position"));
    tv("commande", "action", "reprendre");
    assertEquals("PLAYING", tv("etat").getJSONObject("data").getString("etat"));
    // Volume is held within 0 to 100: +60 reaches the ceiling of 100 and -120 the floor of 0.
    assertEquals(100, tv("volume", "delta", 60).getJSONObject("data").getInt("volume"));
    assertEquals(0, tv("volume", "delta", -120).getJSONObject("data").getInt("volume"));
    assertEquals("Commande inconnue", erreur(tv("commande", "action", "sauter")));
    // A second lancer replaces the media: video with direct gives a live movie stream, and the
    // load starts at 0 although 30 was asked.
    tv("lancer", "id", id, "url", MediaTest.base + "4.wav", "video", true, "direct", true, "position", 30);
    media = chromecast.charge.getMediaInfo();
    assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
    assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, media.getMetadata().getMediaType());
    assertEquals(0, chromecast.charge.getCurrentTime());
    // The notification's first action ends the diffusion: fin reaches the page, the Cast session
    // closes, volume has nothing to act on and the service is gone.
    n.actions[0].actionIntent.send();
    hote.attendre(200);
    assertNotNull(evenement(hote, fin));
    assertFalse(chromecast.session);
    assertEquals("Aucune diffusion en cours.", erreur(tv("volume", "delta", 1)));
    assertNull(hote.service(ChayTvService.class));
  }

  @Test
  public void uneAdresseHttpsVaTelleQuelleEtUnChromecastDisparuEstRefuse() throws Exception {
    Chromecast chromecast = Chromecast.allumer("Chambre");
    String id = chercher(chromecast);
    // An https address is loaded as given; the device cannot read it, so lancer is rejected, and
    // the start time is 0 although 2 was asked.
    assertEquals("La TV n'a pas pu lire ce média.", erreur(tv("lancer", "id", id, "url", "https://127.0.0.1:1/a.mp3", "position", 2)));
    assertEquals("https://127.0.0.1:1/a.mp3", chromecast.charge.getMediaInfo().getContentId());
    assertEquals(0, chromecast.charge.getCurrentTime());
    tv("lancer", "id", id, "url", MediaTest.base + "4.wav");
    // arreter closes the Cast session, and etat no longer reports the diffusion as actif.
    tv("commande", "action", "arreter");
    hote.attendre(100);
    assertFalse(tv("etat").getJSONObject("data").getBoolean("actif"));
    assertFalse(chromecast.session);
    // Once the device is off its id no longer resolves, and the page is told to search again.
    chromecast.eteindre();
    hote.attendre(100);
    assertEquals("TV introuvable : relancez la recherche.", erreur(tv("lancer", "id", id, "url", MediaTest.base + "4.wav")));
  }

  @Test
  public void sansServicesGoogleLaRechercheRepondEnDlna() throws Exception {
    // Binds a free port and closes it at once, so SSDP searches go to a port where nothing
    // answers.
    try (java.net.DatagramSocket personne = new java.net.DatagramSocket(0)) {
      System.setProperty("chay.ssdp.port", "" + personne.getLocalPort());
    }
    hote = AppTest.demarrer();
    // No Cast device and no DLNA answer give an empty list, not an error.
    assertEquals(0, tv("chercher").getJSONObject("data").getJSONArray("appareils").length());
    // A cast: id is refused with the message that Cast is unavailable.
    assertEquals("Chromecast indisponible sur ce téléphone.", erreur(tv("lancer", "id", "cast:x", "url", MediaTest.base + "4.wav")));
  }
}

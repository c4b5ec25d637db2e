/*
 * Robolectric tests of casting to a DLNA TV: a TvDlna instance on loopback answers the app's SSDP
 * search and records the actions it receives, while the ChayTv plugin is driven through the
 * bridge. A second loopback server echoes its query string as the body, choosing content type,
 * status and chunked transfer from how the query starts. That lets DlnaTv's HTTP, SOAP,
 * description and type helpers and RelaisTv be tested without a TV. MediaTest's WAV server is
 * started and stopped alongside it to supply real media. demarrer must set the SSDP port before
 * the app starts; fermer closes the host, then the TV.
 */
package io.chay.app;

import static io.chay.app.AppTest.erreur;
import static io.chay.app.AppTest.evenement;
import static io.chay.app.AppTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import io.chay.stubs.Hote;
import io.chay.stubs.TvDlna;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;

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
public class TvTest {
  private static HttpServer serveur;
  /**
   * Ends in /page?, so whatever is appended becomes the query that drives the answer.
   */
  private static String adresse;
  private TvDlna tv;
  private Hote hote;

  /** Media on 127.0.0.1: /N.wav (MediaTest's), and /page… that answers as its query tells (type, status, chunks, and the Range it got). */
  @BeforeClass
  public static void servir() throws Exception {
    // Reuses MediaTest's static WAV server, whose base supplies media URLs here.
    MediaTest.servir();
    serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serveur.createContext("/page", echange -> {
      // getQuery returns the decoded query, so a URL-encoded XML document comes back as XML.
      String requete = echange.getRequestURI().getQuery();
      String range = echange.getRequestHeaders().getFirst("Range");
      byte[] corps = (requete + (range == null ? "" : " " + range)).getBytes();
      // A query starting with < is served as XML, one starting with m3u as a playlist, and
      // anything else as WebM video.
      echange.getResponseHeaders().add("Content-Type", requete.startsWith("<") ? "text/xml" : requete.startsWith("m3u") ? "audio/x-mpegurl" : "video/webm");
      if (range != null) echange.getResponseHeaders().add("Content-Range", "bytes 0-9/99");
      // A query starting with 404 wins; otherwise a Range header gives 206 with a fixed
      // Content-Range.
      int statut = requete.startsWith("404") ? 404 : range != null ? 206 : 200;
      // With HttpServer a length of 0 means chunked transfer, used for morceaux and for 404. Other
      // answers announce the body's exact length.
      echange.sendResponseHeaders(statut, requete.startsWith("morceaux") || statut == 404 ? 0 : corps.length);
      // HEAD requests get headers only.
      if (!"HEAD".equals(echange.getRequestMethod())) echange.getResponseBody().write(corps);
      echange.close();
    });
    serveur.start();
    adresse = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/page?";
  }

  @AfterClass
  public static void arreterServeurs() {
    MediaTest.arreterServeur();
    serveur.stop(0);
  }

  @After
  public void fermer() {
    if (hote != null) hote.fermer();
    if (tv != null) tv.close();
  }

  /** The app, and a TV on 127.0.0.1 that the settings (pom.xml, and the port here) point the search at. */
  private void demarrer() throws Exception {
    tv = new TvDlna("TV test", 0);
    // TvDlna picks its own ports; the SSDP one is published before the app starts so that the
    // search reaches this TV.
    System.setProperty("chay.ssdp.port", "" + tv.portSsdp());
    hote = AppTest.demarrer();
    // The first device found must have exactly these three fields in this order, compared as one
    // JSON string.
    JSONArray trouvees = tv("chercher").getJSONObject("data").getJSONArray("appareils");
    assertEquals(new JSONObject().put("id", tv.udn).put("nom", "TV test").put("modele", "TvDlna").toString(),
        trouvees.getJSONObject(0).toString());
  }

  private JSONObject tv(String methode, Object... cleValeur) throws Exception {
    return hote.appelerEtAttendre("ChayTv", methode, options(cleValeur));
  }

  private Notification notification() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(ChayTvService.ID);
  }

  @Test
  public void laTvTrouveeLitLeMediaParLeRelaisEtObeitALaPage() throws Exception {
    demarrer();
    // Errors checked before anything is cast: an unknown id, a scheme that cannot be sent, and a
    // volume change with no cast running.
    assertEquals("TV introuvable : relancez la recherche.", erreur(tv("lancer", "id", "uuid:autre", "url", MediaTest.base + "12.wav")));
    assertEquals("Ce média ne peut pas être envoyé sur la TV.", erreur(tv("lancer", "id", tv.udn, "url", "rtsp://x/a")));
    assertEquals("Aucune diffusion en cours.", erreur(tv("volume", "delta", 5)));
    assertEquals("TV test", tv("lancer", "id", tv.udn, "url", MediaTest.base + "12.wav", "titre", "Chanson", "position", 5)
        .getJSONObject("data").getString("nom"));
    // The TV receives a relay URL on loopback under /m/, not the media URL itself.
    assertTrue(tv.uri, tv.uri.startsWith("http://127.0.0.1:") && tv.uri.contains("/m/"));
    // The TV read the whole 12-second WAV through the relay, 44 + 12 × 16000 = 192044 bytes, with
    // the source's type.
    assertEquals(44 + 12 * 16000, tv.lu.octets);
    assertEquals("audio/wav", tv.lu.type);
    // position 5 becomes a Seek to 0:00:05.
    assertTrue(tv.actions.toString(), tv.actions.contains("Seek 0:00:05"));
    assertEquals("Diffusion sur TV test", notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Chanson", notification().extras.getString(Notification.EXTRA_TEXT));
    JSONObject etat = tv("etat").getJSONObject("data");
    assertEquals("PLAYING", etat.getString("etat"));
    assertEquals(12, etat.getInt("duree"));
    assertTrue(etat.getInt("position") >= 5);
    tv("commande", "action", "pause");
    // 65.9 s is sent as 0:01:05: the fraction is dropped.
    tv("commande", "action", "aller", "position", 65.9);
    tv("commande", "action", "reprendre");
    // Each volume change reads the TV's volume and then sets it. The result stays within 0..100,
    // so −200 yields 0, which the TV then holds.
    assertEquals(100, tv("volume", "delta", 90).getJSONObject("data").getInt("volume"));
    assertEquals(0, tv("volume", "delta", -200).getJSONObject("data").getInt("volume"));
    assertEquals(0, tv.volume);
    assertEquals("Commande inconnue", erreur(tv("commande", "action", "sauter")));
    // Actions from Pause on, in order: one SOAP action per command, and a Get followed by a Set
    // for each volume change.
    assertEquals("[Pause, Seek 0:01:05, Play, GetVolume, SetVolume 100, GetVolume, SetVolume 0]",
        tv.actions.subList(tv.actions.indexOf("Pause"), tv.actions.size()).toString());
    // Kept so that, after stopping, the test can check the relay no longer answers.
    String relais = tv.uri;
    tv("commande", "action", "arreter");
    hote.attendre(200);
    assertEquals("Stop", tv.actions.get(tv.actions.size() - 1));
    assertNull(hote.service(ChayTvService.class));
    assertFalse(tv("etat").getJSONObject("data").getBoolean("actif"));
    try {
      // Any IOException, whether a refused connection or an HTTP error, passes; a readable stream
      // fails the test.
      new URL(relais).openConnection().getInputStream();
      throw new AssertionError("relais encore ouvert");
    } catch (java.io.IOException ferme) {
      // The relay is stopped.
    }
  }

  @Test
  public void arreterDepuisLaNotificationCoupeToutEtLaPageLeSait() throws Exception {
    demarrer();
    String fin = hote.appeler("ChayTv", "addListener", options("eventName", "fin"));
    // The 404 page makes the TV refuse Play with this text, and no cast service is left running.
    assertEquals("La TV a refusé « Play » : Resource not found",
        erreur(tv("lancer", "id", tv.udn, "url", adresse + "404")));
    assertNull(hote.service(ChayTvService.class));
    tv("lancer", "id", tv.udn, "url", MediaTest.base + "4.wav");
    // A second TV on its own SSDP port, closed by the try-with-resources.
    try (TvDlna autre = new TvDlna("TV chambre", 0)) {
      // Points the search at the second TV before searching again.
      System.setProperty("chay.ssdp.port", "" + autre.portSsdp());
      tv("chercher");
      tv("lancer", "id", autre.udn, "url", MediaTest.base + "4.wav");
      // Casting to the second TV first sends Stop to the first.
      assertEquals("une seule TV à la fois", "Stop", tv.actions.get(tv.actions.size() - 1));
      assertEquals("Arrêter", notification().actions[0].title.toString());
      // Sending the notification's first action acts as tapping Arrêter.
      notification().actions[0].actionIntent.send();
      hote.attendre(200);
      // The page gets a fin event, the second TV gets Stop, and the service ends.
      assertTrue(evenement(hote, fin) != null);
      assertEquals("Stop", autre.actions.get(autre.actions.size() - 1));
    }
    assertNull(hote.service(ChayTvService.class));
  }

  @Test
  public void laDescriptionDonneNomServicesEtIdentifiant() throws Exception {
    // The first AVTransport listed, version 2, has a relative control URL; RenderingControl has an
    // absolute path. Both resolve against URLBase.
    String xml = "<root><URLBase>http://10.0.0.9:80/base/</URLBase><device><friendlyName>Salon</friendlyName>"
        + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:2</serviceType><controlURL>avt</controlURL></service>"
        + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/autre</controlURL></service>"
        + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL></service>"
        + "</serviceList></device></root>";
    // Encoded into the query; the /page server decodes it and returns it as text/xml.
    String url = adresse + java.net.URLEncoder.encode(xml, "UTF-8");
    DlnaTv.Appareil appareil = DlnaTv.decrire(url);
    assertEquals("Salon", appareil.nom);
    // This description has no UDN, and the id expected is the description URL.
    assertEquals(url, appareil.id);
    // avt resolves against URLBase's directory and /rc against its host. The first AVTransport
    // listed is the one kept.
    assertEquals("http://10.0.0.9:80/base/avt", appareil.avTransportUrl);
    assertEquals("urn:schemas-upnp-org:service:AVTransport:2", appareil.avTransportType);
    assertEquals("http://10.0.0.9:80/rc", appareil.renduUrl);
    // A description that cannot be fetched gives null.
    assertNull(DlnaTv.decrire(adresse + "404"));
  }

  @Test
  public void lesReponsesHttpSontLuesEnMorceauxOuAvecLeurTaille() throws Exception {
    // The chunked body is read in full.
    assertEquals("morceaux", DlnaTv.http("GET", adresse + "morceaux", null, null).corps);
    // Request headers are sent: the Range reaches the server, which answers 206 and echoes it.
    DlnaTv.Reponse taille = DlnaTv.http("GET", adresse + "taille", Collections.singletonMap("Range", "bytes=0-9"), null);
    assertEquals(206, taille.code);
    assertEquals("taille bytes=0-9", taille.corps);
    try {
      DlnaTv.soap(adresse + "404", TvDlna.AVT, "Play", "");
      throw new AssertionError();
    } catch (java.io.IOException refus) {
      // An HTTP error from a SOAP call becomes an IOException naming the action and the status.
      assertEquals("La TV a refusé « Play » (HTTP 404)", refus.getMessage());
    }
  }

  @Test
  public void leRelaisNeSertQueLeDernierJetonEtTransmetRangeEtStatut() throws Exception {
    // Started and stopped through static calls; the finally block stops it whatever fails.
    RelaisTv relais = RelaisTv.demarrer();
    try {
      // Publishing b after a replaces the token, so the old address then gets 404.
      String ancien = relais.adresse("127.0.0.1", relais.publier(adresse + "a", null), null);
      // The MIME type given sets the address's extension, .mp4 here.
      String video = relais.adresse("127.0.0.1", relais.publier(adresse + "b", "video/mp4"), "video/mp4");
      assertTrue(video.endsWith(".mp4"));
      assertEquals(404, ((HttpURLConnection) new URL(ancien).openConnection()).getResponseCode());
      HttpURLConnection plage = (HttpURLConnection) new URL(video).openConnection();
      plage.setRequestProperty("Range", "bytes=0-9");
      // The Range is forwarded to the source, and its 206, Content-Range and body come back. The
      // content type is the published video/mp4, not the source's WebM.
      assertEquals(206, plage.getResponseCode());
      assertEquals("bytes 0-9/99", plage.getHeaderField("Content-Range"));
      assertEquals("video/mp4", plage.getContentType());
      assertEquals("b bytes=0-9", new String(plage.getInputStream().readAllBytes()));
      // HEAD answers 200 with the published type.
      HttpURLConnection tete = (HttpURLConnection) new URL(video).openConnection();
      tete.setRequestMethod("HEAD");
      assertEquals(200, tete.getResponseCode());
      assertEquals("video/mp4", tete.getContentType());
      // A source answering 404 is relayed as 404.
      String absent = relais.adresse("127.0.0.1", relais.publier(adresse + "404", null), null);
      assertEquals(404, ((HttpURLConnection) new URL(absent).openConnection()).getResponseCode());
      // audio/mpeg gives a .mp3 ending right after the token.
      assertEquals(".mp3", relais.adresse("h", "j", "audio/mpeg").replaceAll(".*j", ""));
    } finally {
      RelaisTv.arreter();
    }
  }

  @Test
  public void tempsEtTypes() {
    // h:mm:ss → 1×3600 + 2×60 + 5 = 3725.
    assertEquals(3725, DlnaTv.secondes("01:02:05"));
    // Fractions are dropped: 7.5 → 7.
    assertEquals(7, DlnaTv.secondes("0:00:07.5"));
    // Values that are not times give −1.
    assertEquals(-1, DlnaTv.secondes("NOT_IMPLEMENTED"));
    assertEquals(-1, DlnaTv.secondes("bientôt"));
    // Here the result matches the server's Content-Type for the query x, video/webm.
    assertEquals("video/webm", DlnaTv.typeDistant(adresse + "x", false, false));
    // The server answers audio/x-mpegurl for a query starting with m3u; the expected type comes
    // from the .flac in the path instead.
    assertEquals("audio/flac", DlnaTv.typeDistant(adresse.replace("?", ".flac?m3u"), false, true));
    // The path's extension decides, case-insensitively; the .mp3 in the query is ignored.
    assertEquals("video/webm", DlnaTv.deviner("http://a/b.WEBM?x=1.mp3", false));
    // With no extension, the boolean chooses between video/mp4 and audio/mpeg.
    assertEquals("video/mp4", DlnaTv.deviner("http://a/b", true));
    assertEquals("audio/mpeg", DlnaTv.deviner("http://a/b", false));
  }
}

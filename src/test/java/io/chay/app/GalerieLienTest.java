/*
 * Robolectric tests of ChayGaleriePlugin and the external-link plugin. An image sent as base64 or
 * downloaded from a local HTTP server must reach the host's gallery with its name, MIME type and
 * Pictures/Chay path, and with pending cleared. Bad addresses, unreadable or empty data, non-image
 * types and HTTP errors are refused and store nothing, and an endless stream is cut at MAX_OCTETS.
 * A link opens only after the dialog is confirmed, and cancelling, closing or having no app for it
 * still answers the page. The last test calls the platform relays and compares them with the
 * platform's own results.
 */
package io.chay.app;

import static io.chay.app.AppTest.erreur;
import static io.chay.app.AppTest.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.sun.net.httpserver.HttpServer;

import io.chay.stubs.Hote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalerieLienTest {
  /**
   * Content sent both as base64 and over HTTP; the stored bytes must equal it.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
  private final Application app = RuntimeEnvironment.getApplication();
  private final Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
  private Hote hote;
  /**
   * Set only by servir and stopped in fermer.
   */
  private HttpServer serveur;

  @After
  public void fermer() {
    if (hote != null) hote.fermer();
    if (serveur != null) serveur.stop(0);
  }

  /** Serves this type and body at /image on 127.0.0.1, with this status; returns the base address. */
  private String servir(int statut, String type, byte[] corps) throws IOException {
    serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serveur.createContext("/image", echange -> {
      // Each test sets the Content-Type, so non-image types and unusual casing can be tried; the
      // status is sent even with a body.
      echange.getResponseHeaders().add("Content-Type", type);
      echange.sendResponseHeaders(statut, corps.length);
      echange.getResponseBody().write(corps);
      echange.close();
    });
    serveur.start();
    // The port is the one the system chose for port 0.
    return "http://127.0.0.1:" + serveur.getAddress().getPort() + "/image";
  }

  /** The only image in the gallery, its row. */
  private Uri image() {
    // Asserts exactly one row, so a second save of the same image fails here.
    assertEquals(1, hote.galerie.lignes.size());
    return hote.galerie.lignes.keySet().iterator().next();
  }

  private JSONObject enregistrer(Object... cleValeur) throws Exception {
    return hote.appelerEtAttendre("ChayGalerie", "enregistrerImage", options(cleValeur));
  }

  @Test
  public void uneImageBase64VaDansPicturesChay() throws Exception {
    hote = AppTest.demarrer();
    String nom = enregistrer("donnees", Base64.encodeToString(PNG, Base64.NO_WRAP), "type", "image/png", "nom", "Mon fond d'écran!")
        .getJSONObject("data").getString("nom");
    // The é is dropped, the space, apostrophe and ! become dashes, then a number and the extension
    // taken from the type are added.
    assertTrue(nom, nom.matches("Mon-fond-d-cran-\\d+\\.png"));
    assertArrayEquals(PNG, hote.galerie.octets(image()));
    ContentValues valeurs = hote.galerie.lignes.get(image());
    assertEquals(nom, valeurs.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/png", valeurs.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/Chay", valeurs.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // IS_PENDING is back to 0 once the bytes are written.
    assertEquals(0, (int) valeurs.getAsInteger(MediaStore.Images.Media.IS_PENDING));
  }

  @Test
  public void uneImageTelechargeeVaDansLaGalerie() throws Exception {
    hote = AppTest.demarrer();
    // "image/JPEG; charset=x" counts as an image, ignoring case and parameters; with no nom the
    // name falls back to fond-ecran and the extension is jpg.
    String nom = enregistrer("url", servir(200, "image/JPEG; charset=x", PNG)).getJSONObject("data").getString("nom");
    assertTrue(nom, nom.matches("fond-ecran-\\d+\\.jpg"));
    assertArrayEquals(PNG, hote.galerie.octets(image()));
  }

  @Test
  public void lesImagesInvalidesSontRefusees() throws Exception {
    hote = AppTest.demarrer();
    // A non-http scheme, and https:/a.png with no host, are both invalid addresses.
    assertEquals("Adresse de l'image invalide.", erreur(enregistrer("url", "ftp://chay.io/a.png")));
    assertEquals("Adresse de l'image invalide.", erreur(enregistrer("url", "https:/a.png")));
    // "A" cannot be decoded as base64, while a lone newline decodes to nothing.
    assertEquals("Image illisible.", erreur(enregistrer("donnees", "A")));
    assertEquals("Image vide.", erreur(enregistrer("donnees", "\n")));
    // text/html is refused by its type, whatever the body holds.
    assertEquals("Le fichier reçu n'est pas une image.", erreur(enregistrer("url", servir(200, "text/html", PNG))));
    // Stopped so that servir can start a new server in the same field.
    serveur.stop(0);
    assertEquals("Téléchargement impossible (HTTP 404).", erreur(enregistrer("url", servir(404, "image/png", PNG))));
    // No failure leaves a row behind.
    assertTrue(hote.galerie.lignes.isEmpty());
  }

  @Test
  public void nomSurEtExtension() {
    // nomSur falls back to fond-ecran for null or for a name with no usable character, and cuts
    // long names to 60 characters.
    assertEquals("fond-ecran", ChayGaleriePlugin.nomSur(null));
    assertEquals("fond-ecran", ChayGaleriePlugin.nomSur("éé!"));
    assertEquals(60, ChayGaleriePlugin.nomSur("a".repeat(80)).length());
    assertEquals("png", ChayGaleriePlugin.extension("image/png"));
    assertEquals("jpg", ChayGaleriePlugin.extension("image/jpeg"));
  }

  @Test
  public void unFluxTropGrosEstCoupeALaLimite() throws Exception {
    // copier is private, so it is reached through reflection, and its failure arrives wrapped in
    // InvocationTargetException.
    Method copier = ChayGaleriePlugin.class.getDeclaredMethod("copier", InputStream.class, OutputStream.class);
    copier.setAccessible(true);
    long[] ecrits = {0};
    // Never returns -1 and claims every requested byte, so only the plugin's limit can end the
    // copy.
    InputStream infini = new InputStream() {
      @Override public int read() { return 0; }
      @Override public int read(byte[] b, int debut, int longueur) { return longueur; }
    };
    // Counts the bytes instead of keeping them.
    OutputStream compteur = new OutputStream() {
      @Override public void write(int b) { ecrits[0]++; }
      @Override public void write(byte[] b, int debut, int longueur) { ecrits[0] += longueur; }
    };
    try {
      copier.invoke(null, infini, compteur);
      // Reached only if copier returns without throwing.
      throw new AssertionError("pas de limite");
    } catch (InvocationTargetException e) {
      assertEquals("Image trop volumineuse (max 200 Mo).", e.getCause().getMessage());
    }
    // No more than MAX_OCTETS bytes were written before the exception.
    assertTrue(ecrits[0] <= ChayGaleriePlugin.MAX_OCTETS);
  }

  @Test
  public void unLienExterneSOuvreApresConfirmation() throws Exception {
    hote = AppTest.demarrer();
    // appeler returns the callbackId without waiting, since the answer comes only after the
    // dialog.
    String id = hote.appeler("AndroidExternalLink", "open", options("url", "https://chay.io/a?b=1"));
    hote.attendre(50);
    AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialogue.isShowing());
    dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    hote.attendre(50);
    Intent vue = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, vue.getAction());
    assertEquals("https://chay.io/a?b=1", vue.getDataString());
    // The page gets its success answer once the link is opened.
    assertTrue(AppTest.reponse(hote, id).getBoolean("success"));
  }

  @Test
  public void annulerOuFermerRepondSansOuvrirEtSansApplicationCEstRefuse() throws Exception {
    hote = AppTest.demarrer();
    String annule = hote.appeler("AndroidExternalLink", "open", options("url", "http://chay.io"));
    // The negative button answers with success and opens nothing.
    hote.attendre(50);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    String ferme = hote.appeler("AndroidExternalLink", "open", options("url", "http://chay.io"));
    hote.attendre(50);
    // cancel closes the dialog without any button, and this too answers with success.
    ShadowDialog.getLatestDialog().cancel();
    hote.attendre(50);
    assertTrue(AppTest.reponse(hote, annule).getBoolean("success"));
    assertTrue(AppTest.reponse(hote, ferme).getBoolean("success"));
    // Neither of the two calls started an activity.
    assertNull(shadowOf(app).getNextStartedActivity());
    // From here startActivity throws when no activity matches, as on a phone with no app for the
    // link.
    shadowOf(app).checkActivities(true);
    String sansApplication = hote.appeler("AndroidExternalLink", "open", options("url", "http://chay.io"));
    // This time the positive button is pressed, and the plugin finds no app to open the link.
    hote.attendre(50);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    hote.attendre(50);
    assertEquals("Aucune application ne peut ouvrir ce lien.", erreur(AppTest.reponse(hote, sansApplication)));
  }

  /** A Cast remote display service, only as the receiver of the forwarders' calls. */
  public static class Affichage extends CastRemoteDisplayLocalService {
    @Override public void onCreatePresentation(android.view.Display display) {}
    @Override public void onDismissPresentation() {}
  }

  @Test
  public void lesRelaisDApiRendentCeQueRendLaPlateforme() throws Exception {
    // These two are only required not to throw.
    Trace$$ExternalSyntheticApiModelOutline0.m_2();
    Trace$$ExternalSyntheticApiModelOutline0.m$1();
    assertEquals("tv", Trace$$ExternalSyntheticApiModelOutline0.m("tv", "Salon").addFeature("f").build().getId());
    assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m().build());
    assertEquals("donnees", Trace$$ExternalSyntheticApiModelOutline0.m("donnees", (android.webkit.WebMessagePort[]) null).getData());
    assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m("/absent.dex", getClass().getClassLoader()));
    // Built but not created, which is enough for the context calls below.
    Affichage service = Robolectric.buildService(Affichage.class).get();
    // The result must be the same NotificationManager that the application gives.
    assertEquals(app.getSystemService(android.app.NotificationManager.class),
        Trace$$ExternalSyntheticApiModelOutline0.m(service, android.app.NotificationManager.class));
    Intent colle = Trace$$ExternalSyntheticApiModelOutline0.m(service, new android.content.BroadcastReceiver() {
      @Override public void onReceive(android.content.Context c, Intent i) {}
    }, new IntentFilter("io.chay.TEST"), android.content.Context.RECEIVER_NOT_EXPORTED);
    // No Intent is expected back for this filter.
    assertNull(colle);
  }
}

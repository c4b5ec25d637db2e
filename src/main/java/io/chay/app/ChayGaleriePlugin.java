/*
 * Saves an image into the device gallery under a Chay subfolder of Pictures, either from base64
 * data sent by the web page or by downloading an http(s) address. enregistrerImage validates the
 * input on the calling thread and asks for the storage write permission only below Android 10,
 * then lancer does the work on a background thread. Both sources get a cleaned, timestamped file
 * name and stream their bytes through copier, which caps the total at MAX_OCTETS. From Android 10
 * the image is written through MediaStore; earlier, it becomes a plain file that is then scanned.
 */
package io.chay.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@CapacitorPlugin(
  name = "ChayGalerie",
  permissions = {
    @Permission(alias = "stockage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
  }
)
public class ChayGaleriePlugin extends Plugin {
  /** Taille maximale d'une image enregistrée (200 Mo). */
  static final long MAX_OCTETS = 200L * 1024 * 1024;

  // Used both as the MediaStore relative path and as the directory name on older Android versions.
  static final String DOSSIER = "Chay";

  /** Enregistre une image dans la galerie, à partir de données base64 ou d'une adresse web. */
  @PluginMethod
  public void enregistrerImage(PluginCall call) {
    String donnees = call.getString("donnees", "");
    // A non-empty donnees selects the base64 path, and the url is then ignored.
    if (donnees == null || donnees.isEmpty()) {
      // Sans données, l'image est téléchargée depuis son adresse http(s).
      Uri depart = Uri.parse(call.getString("url", ""));
      String schema = depart.getScheme();
      if (depart.getHost() == null
          || (!"https".equalsIgnoreCase(schema) && !"http".equalsIgnoreCase(schema))) {
        call.reject("Adresse de l'image invalide.");
        return;
      }
    } else if (!String.valueOf(call.getString("type", "image/png")).startsWith("image/")) {
      call.reject("Le fichier n'est pas une image.");
      return;
    }

    // From Android 10 a MediaStore insert needs no write permission; below it,
    // WRITE_EXTERNAL_STORAGE must be granted first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || getPermissionState("stockage") == PermissionState.GRANTED) {
      lancer(call);
      return;
    }
    // The permission result is delivered to apresPermission, looked up by this name.
    requestPermissionForAlias("stockage", call, "apresPermission");
  }

  @PermissionCallback
  private void apresPermission(PluginCall call) {
    if (getPermissionState("stockage") != PermissionState.GRANTED) {
      call.reject("Autorisation refusée : impossible d'enregistrer l'image dans la galerie.");
      return;
    }
    lancer(call);
  }

  private void lancer(PluginCall call) {
    // Network and disk I/O run off the calling thread; the call is resolved or rejected from this
    // thread.
    new Thread(() -> {
      try {
        JSObject resultat = new JSObject();
        // Uses the same donnees test as enregistrerImage, so the branch taken matches the one that
        // was validated.
        String donnees = call.getString("donnees", "");
        if (donnees != null && !donnees.isEmpty()) {
          resultat.put("nom", enregistrerDonnees(
            donnees, call.getString("type", "image/png"), call.getString("nom", "dessin")));
        } else {
          resultat.put("nom", telecharger(call.getString("url"), call.getString("nom", "fond-ecran")));
        }
        call.resolve(resultat);
      } catch (Exception erreur) {
        // An exception without a message still rejects, with a generic text.
        call.reject(erreur.getMessage() != null ? erreur.getMessage() : "Enregistrement impossible.");
      }
    }, "chay-galerie").start();
  }

  // Each run of disallowed characters becomes one hyphen, and edge hyphens are trimmed. For
  // example, "Mon fond d'écran!" becomes "Mon-fond-d-cran". An empty result falls back to
  // "fond-ecran", and longer names are cut to 60 characters.
  static String nomSur(String nom) {
    String propre = nom == null ? "" : nom.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
    if (propre.isEmpty()) propre = "fond-ecran";
    return propre.length() > 60 ? propre.substring(0, 60) : propre;
  }

  // Any other type, including image/jpeg, maps to jpg.
  static String extension(String type) {
    switch (type) {
      case "image/png": return "png";
      case "image/gif": return "gif";
      case "image/webp": return "webp";
      case "image/avif": return "avif";
      case "image/heic": return "heic";
      default: return "jpg";
    }
  }

  private String telecharger(String source, String nom) throws IOException {
    HttpURLConnection connexion = (HttpURLConnection) new URL(source).openConnection();
    connexion.setConnectTimeout(20000);
    connexion.setReadTimeout(60000);
    connexion.setInstanceFollowRedirects(true);
    try {
      int statut = connexion.getResponseCode();
      // Only 200 is accepted; a 204 or 304 fails.
      if (statut != HttpURLConnection.HTTP_OK) {
        throw new IOException("Téléchargement impossible (HTTP " + statut + ").");
      }
      // "image/JPEG; charset=x" becomes "image/jpeg". A missing content type becomes "null" and
      // fails the image test.
      String type = String.valueOf(connexion.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
      if (!type.startsWith("image/")) {
        throw new IOException("Le fichier reçu n'est pas une image.");
      }
      // An unknown length is -1 and passes here. copier then enforces the cap while streaming.
      if (connexion.getContentLengthLong() > MAX_OCTETS) {
        throw new IOException("Image trop volumineuse (max 200 Mo).");
      }
      // The millisecond suffix keeps repeated saves with the same name apart, for example
      // "fond-ecran-123456.png".
      String fichier = nomSur(nom) + "-" + System.currentTimeMillis() + "." + extension(type);
      try (InputStream flux = connexion.getInputStream()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) enregistrerMediaStore(flux, fichier, type);
        else enregistrerFichier(flux, fichier, type);
      }
      return fichier;
    } finally {
      // Runs whether the download succeeded or threw.
      connexion.disconnect();
    }
  }

  /** Image fournie en base64 par la page web. */
  private String enregistrerDonnees(String base64, String type, String nom) throws IOException {
    byte[] octets;
    try {
      octets = Base64.decode(base64, Base64.DEFAULT);
    } catch (IllegalArgumentException erreur) {
      // Converted to IOException so lancer rejects the call with this message.
      throw new IOException("Image illisible.");
    }
    if (octets.length == 0) throw new IOException("Image vide.");
    if (octets.length > MAX_OCTETS) throw new IOException("Image trop volumineuse (max 200 Mo).");
    // Lowercasing lets "IMAGE/PNG" still map to the png extension.
    String mime = type.toLowerCase(Locale.ROOT);
    String fichier = nomSur(nom) + "-" + System.currentTimeMillis() + "." + extension(mime);
    try (InputStream source = new ByteArrayInputStream(octets)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) enregistrerMediaStore(source, fichier, mime);
      else enregistrerFichier(source, fichier, mime);
    }
    return fichier;
  }

  // Reads 64 KiB chunks until read returns 0 or -1. It throws as soon as the running total exceeds
  // the cap, before that chunk is written, and the callers then delete the partial output.
  private static void copier(InputStream source, OutputStream cible) throws IOException {
    byte[] tampon = new byte[64 * 1024];
    long total = 0;
    int lu;
    while ((lu = source.read(tampon)) > 0) {
      total += lu;
      if (total > MAX_OCTETS) throw new IOException("Image trop volumineuse (max 200 Mo).");
      cible.write(tampon, 0, lu);
    }
  }

  private void enregistrerMediaStore(InputStream source, String nom, String type) throws IOException {
    ContentResolver resolver = getContext().getContentResolver();
    ContentValues valeurs = new ContentValues();
    valeurs.put(MediaStore.Images.Media.DISPLAY_NAME, nom);
    valeurs.put(MediaStore.Images.Media.MIME_TYPE, type);
    // is_pending masque l'image pendant la copie ; elle est publiée une fois la copie finie.
    valeurs.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + DOSSIER);
    valeurs.put(MediaStore.Images.Media.IS_PENDING, 1);
    // The row is created first so that an output stream can be opened on its Uri.
    Uri element = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), valeurs);
    if (element == null) throw new IOException("La galerie refuse l'enregistrement.");
    try (OutputStream sortie = resolver.openOutputStream(element)) {
      if (sortie == null) throw new IOException("La galerie refuse l'enregistrement.");
      copier(source, sortie);
    } catch (IOException erreur) {
      // Removes the half-written pending entry so no broken image is left in the gallery.
      resolver.delete(element, null, null);
      throw erreur;
    }
    ContentValues publication = new ContentValues();
    publication.put(MediaStore.Images.Media.IS_PENDING, 0);
    // Clearing the pending flag is done only after a complete copy.
    resolver.update(element, publication, null, null);
  }

  private void enregistrerFichier(InputStream source, String nom, String type) throws IOException {
    File dossier = new File(
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DOSSIER);
    // The isDirectory test comes first because mkdirs returns false for a directory that already
    // exists.
    if (!dossier.isDirectory() && !dossier.mkdirs()) {
      throw new IOException("Dossier Images/Chay impossible à créer.");
    }
    File fichier = new File(dossier, nom);
    try (OutputStream sortie = new FileOutputStream(fichier)) {
      copier(source, sortie);
    } catch (IOException erreur) {
      // A partial file is removed before the error is passed on.
      fichier.delete();
      throw erreur;
    }
    // Without a scan, the new file would not appear in the gallery on these older versions.
    MediaScannerConnection.scanFile(getContext(), new String[] { fichier.getAbsolutePath() }, new String[] { type }, null);
  }
}

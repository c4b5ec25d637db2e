package io.chay.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Mise à jour de l'application : l'APK est téléchargé dans une session PackageInstaller, dont le
 * statut arrive à MiseAJourReceiver.
 */
@CapacitorPlugin(name = "ChayMiseAJour")
public class ChayMiseAJourPlugin extends Plugin {
  /** Instance vivante du plugin (null si l'app est fermée), pour remonter un échec du récepteur. */
  private static WeakReference<ChayMiseAJourPlugin> instance = new WeakReference<>(null);

  @Override
  public void load() {
    instance = new WeakReference<>(this);
  }

  /** Transmet à la page l'échec signalé par MiseAJourReceiver, si elle écoute encore. */
  static void signalerEchec(String message) {
    ChayMiseAJourPlugin plugin = instance.get();
    if (plugin == null) return;
    JSObject donnees = new JSObject();
    donnees.put("message", message);
    plugin.notifyListeners("echec", donnees);
  }

  @PluginMethod
  public void installer(PluginCall call) {
    Uri adresse = Uri.parse(call.getString("url", ""));
    String schema = adresse.getScheme();
    if (adresse.getHost() == null
        || (!"https".equalsIgnoreCase(schema) && !"http".equalsIgnoreCase(schema))) {
      call.reject("Adresse de la mise à jour invalide.");
      return;
    }
    // Le téléchargement et l'écriture de la session se font hors du thread principal.
    new Thread(() -> {
      try {
        ecrireEtValider(getContext(), adresse.toString());
        call.resolve();
      } catch (IOException | RuntimeException erreur) {
        call.reject(erreur.getMessage() != null ? erreur.getMessage() : "Téléchargement de la mise à jour impossible.");
      }
    }, "chay-mise-a-jour").start();
  }

  private static void ecrireEtValider(Context contexte, String source) throws IOException {
    PackageInstaller installeur = contexte.getPackageManager().getPackageInstaller();
    int id = installeur.createSession(
      new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    PackageInstaller.Session session = installeur.openSession(id);
    HttpURLConnection connexion = (HttpURLConnection) new URL(source).openConnection();
    try {
      connexion.setConnectTimeout(20000);
      connexion.setReadTimeout(60000);
      connexion.setInstanceFollowRedirects(true);
      int statut = connexion.getResponseCode();
      if (statut != HttpURLConnection.HTTP_OK) {
        throw new IOException("Téléchargement de la mise à jour impossible (HTTP " + statut + ").");
      }
      try (InputStream entree = connexion.getInputStream();
           OutputStream sortie = session.openWrite("chay.apk", 0, connexion.getContentLengthLong())) {
        byte[] tampon = new byte[64 * 1024];
        int lu;
        while ((lu = entree.read(tampon)) != -1) sortie.write(tampon, 0, lu);
        session.fsync(sortie);
      }
      // Android complète l'intention avec le statut : elle doit rester modifiable.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent statutInstallation = PendingIntent.getBroadcast(
        contexte, id, new Intent(contexte, MiseAJourReceiver.class), flags);
      session.commit(statutInstallation.getIntentSender());
    } catch (IOException | RuntimeException erreur) {
      // Une session inachevée est abandonnée.
      session.abandon();
      throw erreur;
    } finally {
      session.close();
      connexion.disconnect();
    }
  }
}

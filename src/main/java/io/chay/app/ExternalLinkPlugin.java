/*
 * Capacitor plugin that opens an http or https link in an outside app after the user confirms it
 * in a dialog naming the host. The call resolves on Cancel, on dismissal or after a successful
 * launch. It rejects an invalid URL, or a link that no activity can handle.
 */
package io.chay.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidExternalLink")
public class ExternalLinkPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String texte = call.getString("url");
        Uri uri = texte == null ? null : Uri.parse(texte);
        String schema = uri == null ? null : uri.getScheme();
        // Rejected before any dialog: a missing url, a URL without a host, or a scheme other than
        // http or https.
        if (uri == null || uri.getHost() == null || (!"http".equalsIgnoreCase(schema) && !"https".equalsIgnoreCase(schema))) {
            call.reject("L’URL du lien externe est invalide.");
            return;
        }
        String hote = uri.getHost();
        // The dialog is built on the UI thread, and the call stays pending until a button is
        // pressed or the dialog is cancelled.
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setTitle("Ouvrir un lien externe ?")
                .setMessage("Voulez-vous ouvrir " + hote + " dans votre navigateur ?")
                .setNegativeButton("Annuler", (dialog, which) -> call.resolve())
                .setPositiveButton("Ouvrir", (dialog, which) -> {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        call.resolve();
                    } catch (ActivityNotFoundException erreur) {
                        call.reject("Aucune application ne peut ouvrir ce lien.", erreur);
                    }
                })
                .setOnCancelListener(dialog -> call.resolve())
                .show());
    }
}

/*
 * Turns the status broadcast from a package installer session into either the system confirmation
 * screen or a French failure message passed to ChayMiseAJourPlugin.signalerEchec. When the system
 * needs the user's consent, the receiver launches the intent carried inside the broadcast. A
 * success status is silently ignored, and every other status is mapped to a message.
 */
package io.chay.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Reçoit le statut de l'installation (PackageInstaller). Quand Android demande une confirmation,
// ce récepteur ouvre la fenêtre d'installation ; en cas d'échec, il le signale au plugin.
public class MiseAJourReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the status extra is missing, it defaults to STATUS_FAILURE, so a malformed broadcast
        // ends in the generic failure message.
        int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation;
            // From API 33 the typed getParcelableExtra overload is used, and older versions fall
            // back to the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }

            if (confirmation != null) {
                // The context here is not an activity, so NEW_TASK is needed to start the
                // confirmation screen from it.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmation);
                } catch (Exception erreur) {
                    // On signale l'échec plutôt que de laisser l'application planter.
                    ChayMiseAJourPlugin.signalerEchec(
                        "La fenêtre d'installation n'a pas pu s'ouvrir.");
                }
            } else {
                ChayMiseAJourPlugin.signalerEchec(
                    "La fenêtre d'installation n'a pas pu s'ouvrir.");
            }
            // Returning here keeps the pending-action status from reaching the failure mapping
            // below.
            return;
        }

        if (statut == PackageInstaller.STATUS_SUCCESS) {
            // Installation réussie : rien à signaler ici.
            return;
        }

        if (statut == PackageInstaller.STATUS_FAILURE_ABORTED) {
            ChayMiseAJourPlugin.signalerEchec("Installation annulée.");
        } else if (statut == PackageInstaller.STATUS_FAILURE_CONFLICT
            || statut == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            ChayMiseAJourPlugin.signalerEchec(
                "Cette version ne peut pas remplacer l'application installée.");
        } else if (statut == PackageInstaller.STATUS_FAILURE_STORAGE) {
            ChayMiseAJourPlugin.signalerEchec("Pas assez de place sur le téléphone.");
        } else {
            // Any unlisted code, such as plain STATUS_FAILURE or STATUS_FAILURE_BLOCKED, gets the
            // generic message.
            ChayMiseAJourPlugin.signalerEchec("L'installation a échoué.");
        }
    }
}

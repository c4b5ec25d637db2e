/*
 * After the app's own package has been replaced by an update, posts one notification saying the
 * app is up to date, adding the version name when it can be read, and tapping it opens
 * MainActivity. The receiver exits early for any other action or when notifications are disabled.
 * On Android 8 and later it creates the channel if it is absent, then builds and posts the
 * notification. A SecurityException while posting is swallowed.
 */
package io.chay.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

// Quand Chay a été remplacé par une nouvelle version (MY_PACKAGE_REPLACED), ce récepteur affiche
// une notification indiquant que Chay est à jour ; la toucher ouvre l'application.
public class MiseAJourTermineeReceiver extends BroadcastReceiver {
    /**
     * The same channel id is used for creation and for the builder, and on Android 8+ a
     * notification posted to a channel that does not exist is not shown.
     */
    static final String CANAL = "chay-mise-a-jour";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later update
     * replaces the earlier notification instead of stacking a new one.
     */
    static final int ID = 4210;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores every other action delivered to this receiver.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        try {
            // Une notification qui ne peut pas s'afficher est simplement ignorée.
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            if (!manager.areNotificationsEnabled()) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager systemManager =
                    context.getSystemService(NotificationManager.class);
                // getNotificationChannel returns null until the channel exists, so it is created
                // only once.
                if (systemManager != null
                    && systemManager.getNotificationChannel(CANAL) == null) {
                    systemManager.createNotificationChannel(new NotificationChannel(
                        CANAL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
                }
            }

            // UPDATE_CURRENT refreshes a PendingIntent that already uses request code ID, and from
            // Android 12 a mutability flag such as IMMUTABLE must be given.
            PendingIntent ouvrir = PendingIntent.getActivity(
                context,
                ID,
                new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String texte = "Touche pour ouvrir l'application.";
            // Stays empty when the lookup fails or versionName is empty, leaving only texte. For
            // example, versionName "2.1" gives "Version 2.1 · Touche pour ouvrir l'application."
            String version = "";
            try {
                android.content.pm.PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info.versionName != null && !info.versionName.isEmpty()) {
                    version = "Version " + info.versionName + " · ";
                }
            } catch (Exception lectureVersion) {
                // Le texte par défaut reste toujours affichable.
            }

            // AutoCancel dismisses the notification once it is tapped.
            manager.notify(ID, new NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_stat_chay)
                .setContentTitle("Chay est à jour")
                .setContentText(version + texte)
                .setContentIntent(ouvrir)
                .setAutoCancel(true)
                .build());
        } catch (SecurityException refus) {
            // Permission de notification refusée : rien à faire.
        }
    }
}

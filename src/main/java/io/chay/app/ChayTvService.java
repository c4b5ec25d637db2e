/*
 * Keeps a casting session alive as a foreground service. ChayTvPlugin calls demarrer with the TV
 * name and title, and each start rebuilds the notification and takes the Wi-Fi and partial wake
 * locks if they are not held yet. arreter, or the service's own onDestroy, releases them. The
 * notification's « Arrêter » button sends ACTION_ARRETER back to this service, which calls
 * ChayTvPlugin.arreterTout with notifier true so the JS side receives "fin", then stops itself.
 */
package io.chay.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Service de premier plan tenant la diffusion vers la télévision.
 *
 *  - notification indiquant quelle TV diffuse, avec un bouton « Arrêter » qui
 *    coupe tout sans rouvrir l'app ;
 *  - verrou Wi-Fi + verrou partiel : le téléphone doit continuer à servir la TV
 *    alors que l'écran dort.
 */
public class ChayTvService extends Service {
  static final String CANAL = "chay-tv";
  /**
   * Used both as the notification id and as the PendingIntent request code; the stop action uses
   * ID + 1 so the two PendingIntents stay distinct.
   */
  static final int ID = 4310;
  static final String ACTION_ARRETER = "io.chay.app.TV_ARRETER";

  private WifiManager.WifiLock wifi;
  private PowerManager.WakeLock reveil;

  static void demarrer(Context ctx, String nomTv, String titre) {
    Intent i = new Intent(ctx, ChayTvService.class).putExtra("nom", nomTv).putExtra("titre", titre);
    // From Android O a service started this way must call startForeground soon, which
    // onStartCommand does on every start except the stop action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
    else ctx.startService(i);
  }

  static void arreter(Context ctx) {
    ctx.stopService(new Intent(ctx, ChayTvService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action returns before any notification is built, so tapping « Arrêter » never shows
    // the notification again.
    if (intent != null && ACTION_ARRETER.equals(intent.getAction())) {
      ChayTvPlugin.arreterTout(getApplicationContext(), true);
      stopSelf();
      return START_NOT_STICKY;
    }

    // The intent can be null; the title then falls back to "la TV" and the text to empty.
    String nomTv = intent != null ? intent.getStringExtra("nom") : null;
    String titre = intent != null ? intent.getStringExtra("titre") : null;

    NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created once and kept at low importance, so updates for a new title make no
    // sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null
        && mgr.getNotificationChannel(CANAL) == null) {
      NotificationChannel c = new NotificationChannel(CANAL, "Diffusion sur TV", NotificationManager.IMPORTANCE_LOW);
      c.setShowBadge(false);
      mgr.createNotificationChannel(c);
    }

    // FLAG_IMMUTABLE only exists from API 23.
    int flagsPI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    Intent ouvrir = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent retour = PendingIntent.getActivity(this, ID, ouvrir, flagsPI | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent arreter = PendingIntent.getService(this, ID + 1,
        new Intent(this, ChayTvService.class).setAction(ACTION_ARRETER),
        flagsPI | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification n = new NotificationCompat.Builder(this, CANAL)
      .setSmallIcon(R.drawable.ic_stat_chay)
      .setContentTitle("Diffusion sur " + ((nomTv == null || nomTv.isEmpty()) ? "la TV" : nomTv))
      .setContentText(titre == null ? "" : titre)
      .setContentIntent(retour)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(0, "Arrêter", arreter)
      .build();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(ID, n);
    }

    // Both locks are non-reference-counted and taken only while null, so repeated starts for a new
    // TV never stack acquisitions and one release in onDestroy is enough.
    if (wifi == null) {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wm != null) {
        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "chay-tv");
        wifi.setReferenceCounted(false);
        wifi.acquire();
      }
    }
    if (reveil == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        reveil = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chay:tv");
        reveil.setReferenceCounted(false);
        // The 6 h timeout (21,600,000 ms) lets the system drop the lock on its own even if the
        // stream goes on.
        reveil.acquire(6 * 60 * 60 * 1000L);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // isHeld guards against releasing a wake lock whose timeout has already expired.
    if (wifi != null && wifi.isHeld()) wifi.release();
    if (reveil != null && reveil.isHeld()) reveil.release();
    wifi = null;
    reveil = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

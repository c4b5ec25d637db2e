package io.chay.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.List;

/**
 * Session média : les commandes externes (notification, écouteurs…) pilotent le
 * lecteur ExoPlayer local.
 *
 * Fondu audio : deux instances, l'une muette reçoit la file puis fade-in.
 */
public class ChayMediaSessionService extends MediaSessionService {
  /** Durée du fondu enchaîné (en ms). */
  static final long FONDU_MS = 5000;

  // État statique, modifiable sans lien direct avec le service.
  private static ChayMediaSessionService instance;
  /**
   * These are static so they can be set while the service is not running. The route is applied in
   * onCreate.
   */
  private static boolean fonduActif = false;
  private static String routeCourante;

  static void definirFondu(boolean actif) {
    fonduActif = actif;
    // Turning crossfade off also stops a fade that is already running.
    if (!actif && instance != null) {
      instance.annulerFondu();
    }
  }

  private MediaSession mediaSession;
  private ExoPlayer player;
  // Lecteur de la piste suivante pendant le fondu.
  private ExoPlayer suivant;
  /**
   * The tick runs on the main looper, the thread where the players are built in onCreate.
   */
  private final Handler surveillant = new Handler(Looper.getMainLooper());
  private int indexFondu = -1;
  private int indexSuivant = -1;
  private long dureeFondu = FONDU_MS;
  private long debutFondu = 0; // 0 = fondu pas encore commencé
  private final Runnable verifier = new Runnable() {
    @Override
    public void run() {
      verifierFondu();
      // The tick reschedules itself, every 50 ms during a fade and every 250 ms otherwise, until
      // onDestroy removes it.
      surveillant.postDelayed(this, suivant != null ? 50 : 250);
    }
  };

  private AudioAttributes attributs() {
    return new AudioAttributes.Builder()
      .setUsage(C.USAGE_MEDIA)
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .build();
  }

  private void verifierFondu() {
    if (player == null) return;
    if (suivant != null) { avancerFondu(); return; } // le fade-in est géré par le timer partagé
    if (!fonduActif || !player.isPlaying() || player.getMediaItemCount() < 2) return;
    // Pas de fondu sur une vidéo.
    MediaItem courant = player.getCurrentMediaItem();
    if (courant != null && courant.mediaMetadata.extras != null
        && "video".equals(courant.mediaMetadata.extras.getString("mediaType", "audio"))) return;
    long duree = player.getDuration();
    // Unknown durations and tracks shorter than 10 s (twice FONDU_MS) never fade.
    if (duree == C.TIME_UNSET || duree < FONDU_MS * 2) return;
    long restant = duree - player.getCurrentPosition();
    // A fade starts only when 400 to 5000 ms remain.
    if (restant > FONDU_MS || restant < 400) return;
    int suivantIndex = player.getNextMediaItemIndex();
    if (suivantIndex == C.INDEX_UNSET) return;
    demarrerFondu(suivantIndex, restant);
  }

  private void demarrerFondu(int suivantIndex, long restant) {
    // Copie de la file pour le second lecteur.
    List<MediaItem> items = new ArrayList<>();
    // The whole queue is copied so the second player keeps the same indexes and continues past the
    // next track.
    for (int i = 0; i < player.getMediaItemCount(); i++) items.add(player.getMediaItemAt(i));

    suivant = new ExoPlayer.Builder(this)
      .setSeekBackIncrementMs(10_000)
      .setSeekForwardIncrementMs(10_000)
      .build();
    // Le second lecteur ne prend pas le focus audio tant que le fondu n'est pas terminé.
    suivant.setAudioAttributes(attributs(), false);
    suivant.setMediaItems(items, suivantIndex, 0L);
    suivant.setRepeatMode(player.getRepeatMode());
    suivant.setShuffleModeEnabled(player.getShuffleModeEnabled());
    // Départ muet : le fade-in démarre seulement quand le suivant joue réellement (premier tick).
    suivant.setVolume(0f);
    suivant.prepare();
    suivant.play();

    indexFondu = player.getCurrentMediaItemIndex();
    indexSuivant = suivantIndex;
    // With 3200 ms left the fade lasts 3050 ms. With 900 ms left it is raised to the 1000 ms
    // floor.
    dureeFondu = Math.max(1000, restant - 150); // fade-out aligné sur la fenêtre restante
    debutFondu = 0;
  }

  private void avancerFondu() {
    int indexCourant = player.getCurrentMediaItemIndex();
    // If the old player has ended or already moved to the next item, the fade jumps to full
    // progression and finishes.
    boolean repasse = player.getPlaybackState() == Player.STATE_ENDED || indexCourant == indexSuivant;
    // A skip to another item or a pause during the fade cancels it and restores full volume.
    if (!repasse && (indexCourant != indexFondu || !player.isPlaying())) {
      annulerFondu();
      return;
    }
    if (!repasse) {
      if (debutFondu == 0) {
        if (!suivant.isPlaying()) return; // attend d'avoir réellement commencé à jouer
        debutFondu = SystemClock.elapsedRealtime();
      }
    }
    // Example: 1525 ms into a 3050 ms fade gives 0.5, so both players play at half volume.
    float progression = repasse ? 1f : Math.min(1f, (SystemClock.elapsedRealtime() - debutFondu) / (float) dureeFondu);
    player.setVolume(1f - progression);
    suivant.setVolume(progression);
    if (progression >= 1f) terminerFondu();
  }

  private void terminerFondu() {
    ExoPlayer ancien = player;
    player = suivant;
    suivant = null;
    player.setVolume(1f);
    // The new player takes audio focus only now that it is the only one playing.
    player.setAudioAttributes(attributs(), true);
    player.setHandleAudioBecomingNoisy(true);
    // The session is switched before the old player is released, so external controls always
    // target a live player.
    if (mediaSession != null) mediaSession.setPlayer(player);
    ancien.stop();
    ancien.release();
    indexFondu = -1;
    indexSuivant = -1;
  }

  private void annulerFondu() {
    if (suivant != null) {
      suivant.stop();
      suivant.release();
      suivant = null;
    }
    if (player != null) player.setVolume(1f);
    indexFondu = -1;
    indexSuivant = -1;
  }

  /** Route ouverte depuis la notification du lecteur. */
  static void definirRoute(Context context, String route) {
    routeCourante = route;
    if (instance != null && instance.mediaSession != null) {
      instance.mediaSession.setSessionActivity(RouteMedia.intention(context, route));
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    player = new ExoPlayer.Builder(this)
      .setHandleAudioBecomingNoisy(true)
      .setSeekBackIncrementMs(10_000)
      .setSeekForwardIncrementMs(10_000)
      .build();
    player.setAudioAttributes(attributs(), true);
    mediaSession = new MediaSession.Builder(this, player)
      .setSessionActivity(RouteMedia.intention(this, routeCourante))
      .build();
    // The instance is published only after the session exists, so definirRoute can update it.
    instance = this;

    // setSmallIcon est une méthode de DefaultMediaNotificationProvider (pas du Builder).
    DefaultMediaNotificationProvider notifProvider =
        new DefaultMediaNotificationProvider.Builder(this)
          .setChannelId("chay_now_playing")
          .setChannelName(R.string.media_notification_channel_name)
          .build();
    notifProvider.setSmallIcon(R.drawable.ic_stat_chay);
    setMediaNotificationProvider(notifProvider);

    surveillant.post(verifier);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Tâche fermée : le service s'arrête si rien ne joue.
    if (player == null || !player.isPlaying()) stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // The tick is removed first so it cannot touch players released below.
    surveillant.removeCallbacks(verifier);
    annulerFondu();
    instance = null;
    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
    return mediaSession;
  }
}

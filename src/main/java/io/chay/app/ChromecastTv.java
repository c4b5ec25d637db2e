/*
 * Finds Cast TVs, starts a media item on one of them, then controls and reads its playback. Every
 * call to the Cast and MediaRouter APIs is posted to the main-looper handler. Results come back
 * through Resultat callbacks, except in chercher, which blocks its caller on a latch. The cached
 * application context is set by the first successful contexte call. Until chercher or lancer has
 * run, session, commande, volume, etat and arreter find no session. lancer reuses a connected
 * session on the selected route, or selects the route and lets Connexion load the media once the
 * session opens.
 */
package io.chay.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Diffusion vers une TV Chromecast / Google TV.
 */
final class ChromecastTv {
  private ChromecastTv() {}

  /** Préfixe ajouté aux identifiants des appareils Cast découverts. */
  static final String PREFIXE = "cast:";

  /** Appareil découvert. L'id est opaque : il ne sert qu'à relancer ici. */
  static final class Appareil {
    final String id;
    final String nom;

    Appareil(String id, String nom) {
      this.id = id;
      this.nom = nom;
    }
  }

  /** État du lecteur de la TV : position et durée en secondes, -1 si inconnues. */
  static final class Etat {
    String etat = "STOPPED";
    long position = -1;
    long duree = -1;
  }

  /**
   * Used by lancer, commande, volume and etat to report back. On each path shown, a call ends in
   * one ok or one erreur.
   */
  interface Resultat<T> {
    void ok(T valeur);
    void erreur(String message);
  }

  /**
   * MediaRouter and CastContext must be used on the main thread, so every public entry point posts
   * its work here instead of running on the caller's thread.
   */
  private static final Handler principal = new Handler(Looper.getMainLooper());
  /**
   * Filled by the first contexte call. session() and arreter() test it, so before that call they
   * find no session and do nothing.
   */
  private static Context appli;

  /** Identifiant de l'application « Default Media Receiver » de Google. */
  private static final String RECEPTEUR = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

  /**
   * Any exception from getSharedInstance gives null, which every caller treats as "Cast
   * unavailable".
   */
  private static CastContext contexte(Context c) {
    try {
      if (appli == null) appli = c.getApplicationContext();
      return CastContext.getSharedInstance(appli);
    } catch (Exception e) { return null; } // play services absents ou configuration erronée
  }

  /** Filtre sur l'application réceptrice : seules les routes compatibles apparaissent. */
  private static MediaRouteSelector selecteur() {
    return new MediaRouteSelector.Builder()
      .addControlCategory(CastMediaControlIntent.categoryForCast(RECEPTEUR))
      .build();
  }

  /**
   * Cherche les TV disponibles et rend après {@code delai} millisecondes les
   * appareils trouvés.
   */
  static List<Appareil> chercher(Context c, long delai) throws InterruptedException {
    final List<Appareil> trouves = new ArrayList<>();
    // Released exactly once: at once when Cast is unavailable, or after the scan delay, in the
    // finally block.
    final CountDownLatch fin = new CountDownLatch(1);
    principal.post(() -> {
      if (contexte(c) == null) { fin.countDown(); return; }
      final MediaRouter routeur = MediaRouter.getInstance(appli);
      final MediaRouteSelector sel = selecteur();
      // The callback has no overrides. It exists only so that addCallback can keep the active scan
      // running until it is removed.
      final MediaRouter.Callback cb = new MediaRouter.Callback() {};
      // CALLBACK_FLAG_PERFORM_ACTIVE_SCAN : recherche active pendant le délai.
      routeur.addCallback(sel, cb, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
      principal.postDelayed(() -> {
        try {
          for (MediaRouter.RouteInfo r : routeur.getRoutes()) {
            // The default route is the phone itself. It and disabled routes are never offered.
            if (r.isDefault() || !r.isEnabled()) continue;
            if (!r.matchesSelector(sel)) continue;
            // The list is filled on the main thread but copied on the caller's thread, hence the
            // lock on both sides.
            synchronized (trouves) {
              trouves.add(new Appareil(PREFIXE + r.getId(), r.getName()));
            }
          }
        } catch (Exception ignore) {
        } finally {
          routeur.removeCallback(cb);
          fin.countDown();
        }
      }, delai);
    });
    // Allows 3000 ms past the scan delay for the posted work to run. With delai 5000 the caller
    // waits at most 8000 ms. On timeout, whatever has been collected so far is returned, possibly
    // nothing.
    fin.await(delai + 3000, TimeUnit.MILLISECONDS);
    synchronized (trouves) { return new ArrayList<>(trouves); }
  }

  private static CastSession session() {
    // Null when appli has not been set yet. No session can be reached without it.
    CastContext ctx = appli != null ? contexte(appli) : null;
    if (ctx == null) return null;
    CastSession s = ctx.getSessionManager().getCurrentCastSession();
    return (s != null && s.isConnected()) ? s : null;
  }

  private static RemoteMediaClient client() {
    CastSession s = session();
    return s != null ? s.getRemoteMediaClient() : null;
  }

  private static MediaLoadRequestData requete(String url, String typeMime, String titre,
      boolean video, boolean direct, double debut) {
    // The video flag picks movie or music metadata. This affects only how the receiver labels the
    // item.
    MediaMetadata m = new MediaMetadata(video ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
    m.putString(MediaMetadata.KEY_TITLE, titre);
    MediaInfo info = new MediaInfo.Builder(url)
      // Un direct n'a pas de fin : le récepteur le lit au bord du direct.
      .setStreamType(direct ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
      .setContentType(typeMime)
      .setMetadata(m)
      .build();
    // On démarre là où celui qui lance écoute déjà : la TV ne relit pas depuis le début.
    long reprise = (direct || debut <= 3) ? 0 : (long) (debut * 1000);
    // The start offset is in milliseconds. For debut 2.5 it is 0, for debut 42.7 it is 42700, and
    // for a live stream it is always 0.
    return new MediaLoadRequestData.Builder()
      .setMediaInfo(info)
      .setAutoplay(true)
      .setCurrentTime(reprise)
      .build();
  }

  private static void charger(CastSession s, MediaLoadRequestData req, Resultat<String> fin) {
    RemoteMediaClient rmc = s.getRemoteMediaClient();
    if (rmc == null) { fin.erreur("La TV n'a pas pu lire ce média."); return; }
    // The device's friendly name is what lancer reports on success. "TV" is used when the session
    // has no device.
    final String nom = s.getCastDevice() != null ? s.getCastDevice().getFriendlyName() : "TV";
    rmc.load(req).setResultCallback(res -> {
      if (res.getStatus().isSuccess()) fin.ok(nom);
      else fin.erreur("La TV n'a pas pu lire ce média.");
    });
  }

  static void lancer(Context c, String idAppareil, String url, String typeMime, String titre,
      boolean video, boolean direct, double debut, Resultat<String> fin) {
    principal.post(() -> {
      try {
        CastContext ctx = contexte(c);
        if (ctx == null) { fin.erreur("Chromecast indisponible sur ce téléphone."); return; }
        final MediaRouter routeur = MediaRouter.getInstance(appli);
        MediaRouter.RouteInfo cible = null;
        // Routes are matched by rebuilding the same prefixed id that chercher handed out. A route
        // absent from the router's current list cannot be found.
        for (MediaRouter.RouteInfo r : routeur.getRoutes()) {
          if ((PREFIXE + r.getId()).equals(idAppareil)) cible = r;
        }
        if (cible == null) { fin.erreur("TV introuvable : relancez la recherche."); return; }

        final MediaLoadRequestData req = requete(url, typeMime, titre, video, direct, debut);
        final SessionManager sm = ctx.getSessionManager();
        CastSession existante = sm.getCurrentCastSession();
        // A connected session is reused only when the target route is also the selected one.
        // Otherwise a new route is selected even if another session is open.
        if (existante != null && existante.isConnected() && cible.isSelected()) {
          // Déjà sur cet appareil : on change de média sans redemander de session.
          charger(existante, req, fin);
          return;
        }
        // Le changement de route ouvre la session. On écoute son ouverture, et on ne
        // lance le média qu'à cet instant.
        final Connexion connexion = new Connexion(sm, req, fin);
        // The listener is registered before selectRoute, so a session that starts straight away is
        // not missed.
        sm.addSessionManagerListener(connexion, CastSession.class);
        // Si le récepteur ne répond pas à temps, on le signale.
        principal.postDelayed(connexion, 25_000);
        routeur.selectRoute(cible);
      } catch (Exception e) {
        fin.erreur("La TV n'a pas pu lire ce média.");
      }
    });
  }

  /** Attend l'ouverture de la session (ou le délai) puis charge le média. */
  private static final class Connexion implements SessionManagerListener<CastSession>, Runnable {
    private final SessionManager sm;
    private final MediaLoadRequestData req;
    private final Resultat<String> fin;
    /**
     * The first of a session event or the timeout wins. Any later call to terminer is ignored.
     */
    private boolean fait = false;

    Connexion(SessionManager sm, MediaLoadRequestData req, Resultat<String> fin) {
      this.sm = sm; this.req = req; this.fin = fin;
    }

    /**
     * Unregisters the listener and cancels the pending timeout, so one launch never loads twice or
     * reports both success and failure.
     */
    private void terminer(CastSession s, String refus) {
      if (fait) return;
      fait = true;
      sm.removeSessionManagerListener(this, CastSession.class);
      principal.removeCallbacks(this);
      if (s != null) charger(s, req, fin);
      else fin.erreur(refus);
    }

    @Override public void run() { terminer(null, "La TV ne répond pas."); }
    @Override public void onSessionStarted(CastSession s, String id) { terminer(s, null); }
    /**
     * A resumed session counts as opened, and the media is loaded into it just like a new one.
     */
    @Override public void onSessionResumed(CastSession s, boolean r) { terminer(s, null); }
    @Override public void onSessionStartFailed(CastSession s, int code) {
      terminer(null, "La TV a refusé la diffusion (code " + code + ").");
    }
    @Override public void onSessionResumeFailed(CastSession s, int code) {
      terminer(null, "La TV a refusé la diffusion (code " + code + ").");
    }
    /**
     * Intermediate and end-of-session events do not decide the outcome. Only the timeout or a
     * start or resume result does.
     */
    @Override public void onSessionStarting(CastSession s) {}
    @Override public void onSessionEnding(CastSession s) {}
    @Override public void onSessionResuming(CastSession s, String id) {}
    @Override public void onSessionEnded(CastSession s, int e) {}
    @Override public void onSessionSuspended(CastSession s, int raison) {}
  }

  /**
   * Accepts "pause", "reprendre" and "aller". Any other string fails without contacting the TV.
   */
  static void commande(String action, double sec, Resultat<Boolean> fin) {
    principal.post(() -> {
      try {
        RemoteMediaClient rmc = client();
        if (rmc == null) { fin.erreur("La diffusion est terminée."); return; }
        PendingResult<RemoteMediaClient.MediaChannelResult> res;
        switch (action) {
          case "pause":
            res = rmc.pause();
            break;
          case "reprendre":
            res = rmc.play();
            break;
          case "aller":
            // Seconds are converted to milliseconds after clamping negatives: -5 becomes 0, and
            // 12.5 becomes 12500.
            res = rmc.seek(new MediaSeekOptions.Builder()
              .setPosition((long) (Math.max(0, sec) * 1000)).build());
            break;
          default:
            fin.erreur("Commande inconnue"); return;
        }
        res.setResultCallback(r -> {
          if (r.getStatus().isSuccess()) fin.ok(true);
          else fin.erreur("La TV ne répond pas.");
        });
      } catch (Exception e) {
        fin.erreur("La TV ne répond pas.");
      }
    });
  }

  /**
   * Volume de la TV, de 0 à 100, ajusté de {@code delta} à partir du volume
   * actuel de la session.
   */
  static void volume(int delta, Resultat<Integer> fin) {
    principal.post(() -> {
      try {
        CastSession s = session();
        if (s == null) { fin.erreur("La diffusion est terminée."); return; }
        // The session volume runs from 0.0 to 1.0. For example, 0.47 becomes 47; with delta +10
        // the target is 57, sent as 0.57. With delta -80 the target clamps to 0.
        int actuel = (int) Math.round(s.getVolume() * 100);
        int vise = Math.max(0, Math.min(100, actuel + delta));
        s.setVolume(vise / 100.0);
        fin.ok(vise);
      } catch (Exception e) {
        fin.erreur("Réglez le volume avec la télécommande de la TV.");
      }
    });
  }

  /**
   * Always answers with ok. Without a session, or on any exception, the default STOPPED state with
   * -1 values is returned.
   */
  static void etat(Resultat<Etat> fin) {
    principal.post(() -> {
      Etat e = new Etat();
      try {
        RemoteMediaClient rmc = client();
        if (rmc != null) {
          // Buffering and loading both map to TRANSITIONING. Idle and unknown states map to
          // STOPPED.
          switch (rmc.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING: e.etat = "PLAYING"; break;
            case MediaStatus.PLAYER_STATE_PAUSED: e.etat = "PAUSED_PLAYBACK"; break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING: e.etat = "TRANSITIONING"; break;
            default: e.etat = "STOPPED";
          }
          // Milliseconds are truncated to whole seconds: 125400 ms gives 125.
          e.position = rmc.getApproximateStreamPosition() / 1000;
          long d = rmc.getStreamDuration();
          // A live stream or an unknown length reports a duration of 0 or less, which is stored as
          // -1.
          e.duree = d > 0 ? d / 1000 : -1;
        }
      } catch (Exception ignore) {}
      fin.ok(e);
    });
  }

  /** Arrête la lecture et ferme la session Cast. */
  static void arreter() {
    // Fire-and-forget: stops the current media first, then ends the session. Errors are swallowed
    // and nothing is reported.
    principal.post(() -> {
      try {
        RemoteMediaClient rmc = client();
        if (rmc != null) rmc.stop();
        CastContext ctx = appli != null ? contexte(appli) : null;
        if (ctx == null) return;
        // true : arrête aussi l'application du récepteur.
        ctx.getSessionManager().endCurrentSession(true);
      } catch (Exception ignore) {}
    });
  }
}

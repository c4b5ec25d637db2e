package io.chay.stubs;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in, for runs and tests only, for Google Play services' Cast part (a program on the phone)
 * and for a Chromecast on the network. The Cast framework's classes that the app calls are shadowed
 * (instrumentedPackages in robolectric.properties): CastContext answers once the app names its
 * OptionsProvider, and publishes, through a MediaRouteProvider, the Chromecast's route under the Cast
 * category of the receiver that the options give. Selecting the route opens a session; the device
 * reads what it is sent (Lecture) and answers from what it read; play, pause, seek, volume, state,
 * position and duration follow; stop and the session's end close it. With no Chromecast switched
 * on, CastContext fails as it does on a phone without Play services.
 */
public final class Chromecast {
  private static Chromecast allume;
  private static Fournisseur fournisseur;
  private static CastContext contexte;
  private static final List<SessionManagerListener<CastSession>> ecouteurs = new ArrayList<>();
  private static final Handler principal = new Handler(Looper.getMainLooper());
  public final String nom;
  /** The last load request that it received, and what it read of its URL. */
  public volatile MediaLoadRequestData charge;
  public volatile Lecture lu;
  public double volume = 0.5;
  /** A session is open with it. */
  public volatile boolean session;
  private int etat = MediaStatus.PLAYER_STATE_IDLE;
  private long positionMs;
  private long depuis;
  private CastSession castSession;

  private Chromecast(String nom) {
    this.nom = nom;
  }

  /** A Chromecast switched on on the network (and Play services on the phone). */
  public static Chromecast allumer(String nom) {
    allume = new Chromecast(nom);
    if (fournisseur != null) principal.post(fournisseur::publier);
    return allume;
  }

  /** Switched off: its route goes. */
  public void eteindre() {
    allume = null;
    if (fournisseur != null) principal.post(fournisseur::publier);
  }

  /** Play services and the network as at the start (for tests, which share one process). */
  public static void reinitialiser() {
    allume = null;
    fournisseur = null;
    contexte = null;
    ecouteurs.clear();
  }

  private synchronized long position() {
    if (etat == MediaStatus.PLAYER_STATE_PLAYING) {
      positionMs += System.currentTimeMillis() - depuis;
      if (lu != null && lu.dureeMs >= 0 && positionMs >= lu.dureeMs) {
        positionMs = lu.dureeMs;
        etat = MediaStatus.PLAYER_STATE_IDLE;
      }
    }
    depuis = System.currentTimeMillis();
    return positionMs;
  }

  private synchronized boolean etat(int nouveau) {
    position();
    if (lu == null) return false;
    etat = nouveau;
    return true;
  }

  private boolean charger(MediaLoadRequestData requete) {
    charge = requete;
    Lecture lecture = Lecture.de(requete.getMediaInfo().getContentId());
    synchronized (this) {
      lu = lecture;
      positionMs = requete.getCurrentTime();
      depuis = System.currentTimeMillis();
      etat = lecture == null ? MediaStatus.PLAYER_STATE_IDLE
          : Boolean.FALSE.equals(requete.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
    }
    return lecture != null;
  }

  private static void ouvrirSession() {
    Chromecast tv = allume;
    if (tv == null) return;
    tv.session = true;
    tv.castSession = nouveau(CastSession.class);
    for (SessionManagerListener<CastSession> ecouteur : new ArrayList<>(ecouteurs)) ecouteur.onSessionStarting(tv.castSession);
    // The session ID passed to onSessionStarted is always "chay" in this stub, while the framework
    // passes the ID that the receiver gave the session.
    for (SessionManagerListener<CastSession> ecouteur : new ArrayList<>(ecouteurs)) ecouteur.onSessionStarted(tv.castSession, "chay");
  }

  private static Chromecast enSession() {
    Chromecast tv = allume;
    return tv != null && tv.session ? tv : null;
  }

  /**
   * An instance of a framework class, made as serialization makes one (no constructor runs), then
   * given its shadow as Robolectric's instrumented constructors do.
   */
  @SuppressWarnings("sunapi")
  private static <T> T nouveau(Class<T> classe) {
    try {
      Constructor<?> sansCorps = sun.reflect.ReflectionFactory.getReflectionFactory()
          .newConstructorForSerialization(classe, Object.class.getDeclaredConstructor());
      T instance = classe.cast(sansCorps.newInstance());
      java.lang.reflect.Method init = classe.getDeclaredMethod("$$robo$init");
      init.setAccessible(true);
      init.invoke(instance);
      return instance;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The Chromecast's route, under the Cast category of the app's receiver. */
  private static final class Fournisseur extends MediaRouteProvider {
    private final String categorie;

    Fournisseur(Context contexte, String recepteur) {
      super(contexte);
      categorie = CastMediaControlIntent.categoryForCast(recepteur);
      publier();
    }

    void publier() {
      MediaRouteProviderDescriptor.Builder routes = new MediaRouteProviderDescriptor.Builder();
      Chromecast tv = allume;
      if (tv != null) {
        IntentFilter filtre = new IntentFilter();
        filtre.addCategory(categorie);
        routes.addRoute(new MediaRouteDescriptor.Builder("chromecast-" + tv.nom.hashCode(), tv.nom)
            .addControlFilter(filtre)
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
            .setEnabled(true)
            .build());
      }
      setDescriptor(routes.build());
    }

    @Override
    public RouteController onCreateRouteController(String id) {
      return new RouteController() {
        @Override
        public void onSelect() {
          principal.post(Chromecast::ouvrirSession);
        }
      };
    }
  }

  /** A Cast result, given once the device has answered, on the main thread as the framework does. */
  private static final class Reponse extends PendingResult<RemoteMediaClient.MediaChannelResult> {
    private final Supplier<Boolean> action;

    Reponse(Supplier<Boolean> action) {
      this.action = action;
    }

    @Override
    public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> rappel) {
      new Thread(() -> {
        boolean reussi = action.get();
        RemoteMediaClient.MediaChannelResult resultat = new RemoteMediaClient.MediaChannelResult() {
          @Override public Status getStatus() { return reussi ? Status.RESULT_SUCCESS : new Status(2100, "Échec du récepteur"); }
          @Override public JSONObject getCustomData() { return null; }
          @Override public MediaError getMediaError() { return null; }
        };
        principal.post(() -> rappel.onResult(resultat));
      }, "chromecast").start();
    }

    /**
     * The timeout is ignored in this stub, while a real PendingResult gives the callback a timeout
     * status if no result comes in time.
     */
    @Override public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> r, long d, TimeUnit u) { setResultCallback(r); }
    /**
     * Both await forms throw in this stub, while a real PendingResult blocks until its result
     * arrives.
     */
    @Override public RemoteMediaClient.MediaChannelResult await() { throw new UnsupportedOperationException(); }
    @Override public RemoteMediaClient.MediaChannelResult await(long d, TimeUnit u) { throw new UnsupportedOperationException(); }
    /**
     * Cancelling does nothing here, and isCanceled always answers false, while a real
     * PendingResult drops its result once cancelled.
     */
    @Override public void cancel() {}
    @Override public boolean isCanceled() { return false; }
  }

  @Implements(CastContext.class)
  public static class ShadowCastContext {
    @Implementation
    protected static synchronized CastContext getSharedInstance(Context context) throws Exception {
      if (allume == null && contexte == null) {
        throw new IllegalStateException("No acceptable module com.google.android.gms.cast.framework.dynamite found.");
      }
      if (contexte == null) {
        ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String options = app.metaData == null ? null : app.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        if (options == null) throw new IllegalStateException("The OptionsProvider must be named in the manifest.");
        String recepteur = ((OptionsProvider) Class.forName(options).getDeclaredConstructor().newInstance())
            .getCastOptions(context).getReceiverApplicationId();
        fournisseur = new Fournisseur(context.getApplicationContext(), recepteur);
        MediaRouter.getInstance(context).addProvider(fournisseur);
        contexte = nouveau(CastContext.class);
      }
      return contexte;
    }

    @Implementation
    protected SessionManager getSessionManager() {
      // Each call makes a new SessionManager in this stub, while the framework's CastContext
      // always returns its one SessionManager.
      return nouveau(SessionManager.class);
    }
  }

  @Implements(SessionManager.class)
  public static class ShadowSessionManager {
    @Implementation
    protected CastSession getCurrentCastSession() {
      Chromecast tv = enSession();
      return tv == null ? null : tv.castSession;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> ecouteur, Class<T> classe) {
      // The class argument is ignored, so every listener gets CastSession events in this stub,
      // while the framework only calls listeners registered for the session's class.
      ecouteurs.add((SessionManagerListener<CastSession>) ecouteur);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> ecouteur, Class<T> classe) {
      ecouteurs.remove(ecouteur);
    }

    @Implementation
    protected void endCurrentSession(boolean arreterLeRecepteur) {
      Chromecast tv = enSession();
      if (tv == null) return;
      for (SessionManagerListener<CastSession> ecouteur : new ArrayList<>(ecouteurs)) ecouteur.onSessionEnding(tv.castSession);
      tv.session = false;
      if (arreterLeRecepteur) tv.etat(MediaStatus.PLAYER_STATE_IDLE);
      // The error passed to onSessionEnded is always 0 in this stub, whatever ended the session.
      for (SessionManagerListener<CastSession> ecouteur : new ArrayList<>(ecouteurs)) ecouteur.onSessionEnded(tv.castSession, 0);
    }
  }

  @Implements(Session.class)
  public static class ShadowSession {
    @RealObject private Session session;

    @Implementation
    protected boolean isConnected() {
      Chromecast tv = enSession();
      return tv != null && tv.castSession == session;
    }
  }

  @Implements(CastSession.class)
  public static class ShadowCastSession extends ShadowSession {
    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
      // Each call makes a new RemoteMediaClient in this stub, while the framework gives the same
      // client for the whole session.
      return enSession() == null ? null : nouveau(RemoteMediaClient.class);
    }

    @Implementation
    protected CastDevice getCastDevice() {
      return enSession() == null ? null : nouveau(CastDevice.class);
    }

    @Implementation
    protected double getVolume() {
      Chromecast tv = enSession();
      if (tv == null) throw new IllegalStateException("Pas de session");
      return tv.volume;
    }

    @Implementation
    protected void setVolume(double volume) {
      Chromecast tv = enSession();
      if (tv == null) throw new IllegalStateException("Pas de session");
      tv.volume = volume;
    }
  }

  @Implements(CastDevice.class)
  public static class ShadowCastDevice {
    @Implementation
    protected String getFriendlyName() {
      Chromecast tv = allume;
      return tv == null ? null : tv.nom;
    }
  }

  @Implements(RemoteMediaClient.class)
  public static class ShadowRemoteMediaClient {
    private static Reponse envoyer(java.util.function.Function<Chromecast, Boolean> action) {
      return new Reponse(() -> {
        Chromecast tv = enSession();
        return tv != null && action.apply(tv);
      });
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData requete) {
      return envoyer(tv -> tv.charger(requete));
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
      return envoyer(tv -> tv.etat(MediaStatus.PLAYER_STATE_PLAYING));
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
      return envoyer(tv -> tv.etat(MediaStatus.PLAYER_STATE_PAUSED));
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
      return envoyer(tv -> tv.etat(MediaStatus.PLAYER_STATE_IDLE));
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
      return envoyer(tv -> {
        synchronized (tv) {
          tv.position();
          // Only the position is applied; the resume state in MediaSeekOptions is ignored, so play
          // or pause never changes on a seek in this stub.
          tv.positionMs = options.getPosition();
          return tv.lu != null;
        }
      });
    }

    @Implementation
    protected int getPlayerState() {
      Chromecast tv = enSession();
      if (tv == null) return MediaStatus.PLAYER_STATE_UNKNOWN;
      synchronized (tv) {
        tv.position();
        return tv.etat;
      }
    }

    @Implementation
    protected long getApproximateStreamPosition() {
      Chromecast tv = enSession();
      return tv == null ? 0 : tv.position();
    }

    @Implementation
    protected long getStreamDuration() {
      Chromecast tv = enSession();
      return tv == null || tv.lu == null ? 0 : Math.max(0, tv.lu.dureeMs);
    }
  }
}

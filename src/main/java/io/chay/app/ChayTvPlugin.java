package io.chay.app;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Diffusion vers une télévision du réseau local.
 *
 * Le téléphone reste télécommande ; pour les médias relayés, il sert le flux
 * sur le Wi-Fi local (relais) et la TV le tire depuis son réseau.
 *
 * Deux camps :
 *  - DLNA : pilotage via DlnaTv, le média passant toujours par le relais HTTP
 *    du téléphone.
 *  - Chromecast : pilotage via ChromecastTv. Une URL https est transmise telle
 *    quelle, une URL http passe par le relais.
 *
 * Les appels bloquent sur le réseau : tout tourne sur des threads dédiés, les
 * résultats Cast reviennent via les callbacks de ChromecastTv.
 */
@CapacitorPlugin(name = "ChayTv")
public class ChayTvPlugin extends Plugin {

  /** Appareils vus lors de la dernière recherche, repérés par leur identifiant, côté DLNA. */
  private static final Map<String, DlnaTv.Appareil> appareils = new ConcurrentHashMap<>();

  /**
   * Appareils Cast vus lors de la dernière recherche : identifiant avec préfixe
   * "cast:" → nom lisible, affiché dans la notification.
   */
  private static final Map<String, String> nomsCast = new ConcurrentHashMap<>();

  /**
   * Appareil qui diffuse actuellement en DLNA (null si rien). Statique : la
   * diffusion survit au plugin (arrêt depuis la notification, relance de l'app).
   */
  private static volatile DlnaTv.Appareil actif;

  /** Nom de la TV Cast qui diffuse (null si rien en Cast) — pilotée via ChromecastTv. */
  private static volatile String castActif;

  /**
   * Exécuteur des commandes et exécuteurs de recherche. Les recherches bloquent
   * plusieurs secondes et ne doivent pas geler l'interface ; play/pause/volume
   * doivent arriver dans l'ordre où Chay les envoie — d'où un thread unique
   * pour les commandes, et un thread unique pour chaque type de recherche.
   */
  private static final ExecutorService commandes = Executors.newSingleThreadExecutor();
  private static final ExecutorService recherche = Executors.newSingleThreadExecutor();
  private static final ExecutorService rechercheCast = Executors.newSingleThreadExecutor();

  /** Instance vivante du plugin (null si l'app est fermée), pour remonter un arrêt depuis la notification. */
  private static WeakReference<ChayTvPlugin> instance = new WeakReference<>(null);

  /** Titre du média en cours de diffusion, renvoyé par « état ». */
  private static volatile String titreActif = "";
  /** Vrai si le média actuel est un direct. */
  private static volatile boolean directActif = false;
  /** Nombre d'arrêts demandés : un lancement Cast qui aboutit après un arrêt n'est pas gardé. */
  private static volatile int arrets = 0;

  @Override
  public void load() {
    // Held weakly so a closed app's plugin is not kept alive by the static field. arreterTout uses
    // it to reach the JS side.
    instance = new WeakReference<>(this);
  }

  /** Message d'une exception, ou le message de secours s'il est vide. */
  private static String message(Exception e, String secours) {
    String m = e.getMessage();
    // A null or empty message falls back to the caller's text, so the JS side never gets a blank
    // error.
    return (m == null || m.isEmpty()) ? secours : m;
  }

  /** Clé de comparaison insensible à la casse et aux espaces d'un nom d'écran. */
  private static String cle(String nom) {
    // Locale.ROOT keeps the key independent of the phone's language. A null name gives "", so two
    // unnamed screens compare equal.
    return nom == null ? "" : nom.trim().toLowerCase(Locale.ROOT);
  }

  @PluginMethod
  public void chercher(final PluginCall call) {
    final Context ctx = getContext();
    // Runs on its own thread, not behind queued commands. A second search waits for the first to
    // finish.
    recherche.execute(() -> {
      // Lance d'abord la recherche Cast en arrière-plan, puis la recherche DLNA
      // bloquante ici : les deux avancent en parallèle.
      Future<List<ChromecastTv.Appareil>> cast =
        rechercheCast.submit(() -> ChromecastTv.chercher(ctx, 3500L));

      List<DlnaTv.Appareil> dlna;
      Exception erreurDlna = null;
      try {
        dlna = DlnaTv.chercher(ctx, 3500);
      } catch (Exception e) {
        dlna = new ArrayList<>();
        erreurDlna = e;
      }

      List<ChromecastTv.Appareil> castTrouves = new ArrayList<>();
      try {
        // Cast gets up to 8 s in total. A timeout or a failure there counts as no Cast device
        // found.
        castTrouves = cast.get(8, TimeUnit.SECONDS);
      } catch (Exception ignored) {}
      // Une vraie panne (Wi-Fi coupé justement) ne doit pas passer pour « rien trouvé ».
      if (erreurDlna != null && castTrouves.isEmpty()) {
        call.reject(message(erreurDlna, "Recherche des TV impossible. Vérifiez le Wi-Fi."));
        return;
      }

      // Dédup : même écran annoncé en DLNA ET en Cast → on garde le Cast
      // et on n'affiche que sa ligne.
      Set<String> clesCast = new HashSet<>();
      JSArray liste = new JSArray();
      for (ChromecastTv.Appareil a : castTrouves) {
        clesCast.add(cle(a.nom));
        // Entries are only added or replaced here, so an id from an earlier search stays usable by
        // lancer.
        nomsCast.put(a.id, a.nom);
        JSObject o = new JSObject();
        o.put("id", a.id);
        o.put("nom", a.nom);
        o.put("modele", "Chromecast");
        liste.put(o);
      }
      for (DlnaTv.Appareil a : dlna) {
        if (clesCast.contains(cle(a.nom))) continue; // déjà listé en Cast
        appareils.put(a.id, a);
        JSObject o = new JSObject();
        o.put("id", a.id);
        o.put("nom", a.nom);
        o.put("modele", a.modele != null ? a.modele : "");
        liste.put(o);
      }
      JSObject out = new JSObject();
      out.put("appareils", liste);
      call.resolve(out);
    });
  }

  @PluginMethod
  public void lancer(final PluginCall call) {
    String id = call.getString("id", "");
    final String url = call.getString("url", "");
    final String titre = call.getString("titre", "Chay");
    // getBoolean can yield null, and Boolean.TRUE.equals turns that into false instead of throwing
    // on unboxing.
    final boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
    final boolean direct = Boolean.TRUE.equals(call.getBoolean("direct", false));
    // Position de reprise demandée côté JS.
    final double position = call.getDouble("position", 0.0);

    // Seules les URL http et https peuvent être envoyées sur la TV.
    if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
      call.reject("Ce média ne peut pas être envoyé sur la TV.");
      return;
    }

    // Aiguillage Cast : id préfixé « cast: » → ChromecastTv, sinon DLNA.
    if (id != null && id.startsWith(ChromecastTv.PREFIXE)) {
      lancerCast(call, id, url, titre, video, direct, position);
      return;
    }

    // An unknown id is rejected before any network work or teardown.
    final DlnaTv.Appareil tv = appareils.get(id);
    if (tv == null) {
      call.reject("TV introuvable : relancez la recherche.");
      return;
    }

    commandes.execute(() -> {
      try {
        final String ipTel = RelaisTv.ipLocale();
        if (ipTel == null) throw new Exception("Connectez le téléphone au Wi-Fi de la TV.");
        // Cast is stopped only after the Wi-Fi check, so a missing network leaves the current Cast
        // session playing.
        arreterCast();
        // Un seul média sur les écrans à la fois : coupe la TV DLNA précédente si c'en est une autre.
        DlnaTv.Appareil precedente = actif;
        if (precedente != null && !precedente.id.equals(tv.id)) {
          actif = null;
          try { DlnaTv.stop(precedente); } catch (Exception ignored) {}
        }
        final String typeServi = DlnaTv.typeDistant(url, video, direct);
        final RelaisTv relais = RelaisTv.demarrer();
        final String adresse = relais.adresse(ipTel, relais.publier(url, typeServi), typeServi);

        // Notification + verrou de veille/Wi-Fi : le flux dure longtemps alors que
        // le téléphone s'endort.
        ChayTvService.demarrer(getContext(), tv.nom, titre);

        // Par sécurité, coupe l'éventuel média précédent avant de charger le suivant.
        try { DlnaTv.stop(tv); } catch (Exception ignored) {}

        DlnaTv.charger(tv, adresse, titre, typeServi, video, direct);
        DlnaTv.jouer(tv);

        // Marked active only once load and play succeeded, so a failed launch never becomes the
        // target of later commands.
        actif = tv;
        titreActif = titre;
        directActif = direct;

        // Reprise : attend que la TV lise (quelques instants après Play)
        // puis saute au bon endroit, best-effort.
        if (!direct && position > 3) {
          // Polls every 500 ms, at most 20 times, for about 10 s. The seek is attempted even if
          // PLAYING never shows up.
          for (int i = 0; i < 20; i++) { // ~10 s max
            Thread.sleep(500);
            if ("PLAYING".equals(DlnaTv.etat(tv))) break;
          }
          try { DlnaTv.aller(tv, (long) position); } catch (Exception ignored) {}
        }

        JSObject out = new JSObject();
        out.put("nom", tv.nom);
        call.resolve(out);
      } catch (Exception e) {
        // The relay and the service are shared by both kinds of session. They are torn down only
        // if nothing else is still being broadcast.
        if (!enCours()) { RelaisTv.arreter(); ChayTvService.arreter(getContext()); }
        call.reject(message(e, "La TV n'a pas pu lire ce média."));
      }
    });
  }

  /**
   * Diffusion vers une TV Google Cast : relais HTTP pour une URL http, URL https
   * telle quelle sinon, même notification, puis mise en lecture via ChromecastTv
   * (la réponse est asynchrone).
   * Arrête l'éventuel média DLNA en cours : un seul média sur les écrans à la fois.
   */
  private void lancerCast(final PluginCall call, String id, final String url,
                          final String titre, final boolean video,
                          final boolean direct, final double position) {
    final Context ctx = getContext();
    // An id not seen in a search still launches, labelled "TV" in the notification.
    final String nom = nomsCast.containsKey(id) ? nomsCast.get(id) : "TV";
    final int arretsAuLancement = arrets;
    commandes.execute(() -> {
      try {
        final String typeServi = DlnaTv.typeDistant(url, video, direct);
        String urlLecture = url;
        if (url.startsWith("http://")) {
          final String ipTel = RelaisTv.ipLocale();
          if (ipTel == null) throw new Exception("Connectez le téléphone au Wi-Fi de la TV.");
          final RelaisTv relais = RelaisTv.demarrer();
          urlLecture = relais.adresse(ipTel, relais.publier(url, typeServi), typeServi);
        }

        // Coupe un éventuel média DLNA précédent — arrêt direct, sans relâcher la
        // notification/le relais qu'on va réutiliser pour le Cast.
        DlnaTv.Appareil dlna = actif;
        if (dlna != null) {
          // Cleared before the stop is sent, so commande and etat stop routing to the DLNA device
          // right away.
          actif = null;
          try { DlnaTv.stop(dlna); } catch (Exception ignored) {}
        }

        ChayTvService.demarrer(ctx, nom, titre);

        // Returns before the TV answers. castActif is set only in ok, so a failed Cast launch
        // never becomes the active session.
        ChromecastTv.lancer(ctx, id, urlLecture, typeServi, titre, video, direct, position,
          new ChromecastTv.Resultat<String>() {
            @Override public void ok(String nomTv) {
              // Stopped meanwhile: the TV that has just started is stopped in turn.
              if (arrets != arretsAuLancement) { ChromecastTv.arreter(); erreur("Diffusion arrêtée."); return; }
              castActif = nomTv;
              titreActif = titre;
              directActif = direct;
              JSObject out = new JSObject();
              out.put("nom", nomTv);
              call.resolve(out);
            }
            @Override public void erreur(String msg) {
              if (!enCours()) { RelaisTv.arreter(); ChayTvService.arreter(ctx); }
              call.reject(msg);
            }
          });
      } catch (Exception e) {
        if (!enCours()) { RelaisTv.arreter(); ChayTvService.arreter(ctx); }
        call.reject(message(e, "La TV n'a pas pu lire ce média."));
      }
    });
  }

  @PluginMethod
  public void commande(final PluginCall call) {
    final String action = call.getString("action", "");
    final double position = call.getDouble("position", 0.0);

    // Tout arrêter n'exige pas qu'une diffusion soit active.
    if ("arreter".equals(action)) {
      // Handled at once rather than queued. notifier is false because the JS side asked for it and
      // needs no "fin" event.
      arreterTout(getContext(), false);
      call.resolve();
      return;
    }

    // Diffusion en cours côté Cast : play/pause/seek sont asynchrones — la réponse
    // revient quand le Chromecast a répondu, pas quand la commande part.
    if (castActif != null) {
      ChromecastTv.commande(action, position, new ChromecastTv.Resultat<Boolean>() {
        @Override public void ok(Boolean aDemarre) { call.resolve(); }
        @Override public void erreur(String msg) { call.reject(msg); }
      });
      return;
    }

    final DlnaTv.Appareil tv = actif;
    if (tv == null) {
      call.reject("Aucune diffusion en cours.");
      return;
    }

    commandes.execute(() -> {
      try {
        switch (action) {
          case "pause": DlnaTv.pause(tv); break;
          case "reprendre": DlnaTv.jouer(tv); break;
          // The position is truncated to a whole number before being sent.
          case "aller": DlnaTv.aller(tv, (long) position); break;
          default: throw new Exception("Commande inconnue");
        }
        call.resolve();
      } catch (Exception e) {
        call.reject(message(e, "La TV ne répond pas."));
      }
    });
  }

  @PluginMethod
  public void volume(final PluginCall call) {
    // Volume de la TV, pas du téléphone.
    final int delta = call.getInt("delta", 0);

    if (castActif != null) {
      ChromecastTv.volume(delta, new ChromecastTv.Resultat<Integer>() {
        @Override public void ok(Integer niveau) {
          JSObject out = new JSObject();
          out.put("volume", niveau);
          call.resolve(out);
        }
        @Override public void erreur(String msg) { call.reject(msg); }
      });
      return;
    }

    final DlnaTv.Appareil tv = actif;
    if (tv == null) {
      call.reject("Aucune diffusion en cours.");
      return;
    }

    commandes.execute(() -> {
      try {
        int actuel = DlnaTv.volume(tv);
        // A negative reading means the TV does not expose its volume.
        if (actuel < 0) throw new Exception("Réglez le volume avec la télécommande de la TV.");
        // The sum is not clamped here. The level returned by definirVolume is the one reported
        // back.
        int aff = DlnaTv.definirVolume(tv, actuel + delta);
        JSObject out = new JSObject();
        out.put("volume", aff);
        call.resolve(out);
      } catch (Exception e) {
        call.reject(message(e, "Volume indisponible."));
      }
    });
  }

  @PluginMethod
  public void etat(final PluginCall call) {
    // Snapshot so the reply names the TV that was queried. "actif" is re-read at reply time and
    // can already be false if a stop happened meanwhile.
    final String nomCast = castActif;
    if (nomCast != null) {
      ChromecastTv.etat(new ChromecastTv.Resultat<ChromecastTv.Etat>() {
        @Override public void ok(ChromecastTv.Etat e) {
          JSObject out = new JSObject();
          out.put("actif", castActif != null);
          out.put("nom", nomCast);
          out.put("titre", titreActif);
          out.put("direct", directActif);
          out.put("etat", e.etat);
          out.put("position", e.position);
          out.put("duree", e.duree);
          call.resolve(out);
        }
        @Override public void erreur(String msg) { call.reject(msg); }
      });
      return;
    }

    final DlnaTv.Appareil tv = actif;
    if (tv == null) {
      JSObject out = new JSObject();
      out.put("actif", false);
      call.resolve(out);
      return;
    }
    // Queued behind pending commands so the state reflects them. On failure it still resolves,
    // with "INCONNU" and no position or duration.
    commandes.execute(() -> {
      JSObject out = new JSObject();
      out.put("actif", true);
      out.put("nom", tv.nom);
      out.put("titre", titreActif);
      out.put("direct", directActif);
      try {
        out.put("etat", DlnaTv.etat(tv));
        long[] pd = DlnaTv.position(tv);
        // Index 0 is the position, index 1 the duration.
        out.put("position", pd[0]);
        out.put("duree", pd[1]);
      } catch (Exception e) {
        out.put("etat", "INCONNU");
      }
      call.resolve(out);
    });
  }

  /** Coupe le média Cast s'il diffuse. */
  private static void arreterCast() {
    if (castActif != null) {
      // Cleared before stopping, so concurrent calls no longer route commands to Cast.
      castActif = null;
      ChromecastTv.arreter();
    }
  }

  /**
   * Arrête la diffusion à l'initiative de l'utilisateur (bouton, ou notification
   * via {@link ChayTvService}) : stop de la TV, arrêt du relais et du service
   * (fait tomber la notification), puis prévient le JS s'il écoute encore.
   */
  static void arreterTout(Context ctx, boolean notifier) {
    DlnaTv.Appareil tv = actif;
    // The device is taken and cleared first. Its stop is queued after any pending commands, while
    // the relay and service stop immediately.
    actif = null;
    titreActif = "";
    arrets++;
    arreterCast();
    if (tv != null) {
      commandes.execute(() -> { try { DlnaTv.stop(tv); } catch (Exception ignored) {} });
    }
    RelaisTv.arreter();
    ChayTvService.arreter(ctx);
    ChayTvPlugin plugin = instance.get();
    // The "fin" event goes out only for stops from the notification, and only if the plugin is
    // still loaded.
    if (plugin != null && notifier) plugin.notifyListeners("fin", new JSObject());
  }

  private static boolean enCours() {
    return actif != null || castActif != null;
  }
}

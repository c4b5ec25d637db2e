/*
 * Connects JavaScript calls to a Media3 MediaController bound to ChayMediaSessionService, and lays
 * a PlayerView over the web content for video. load() starts building the controller on the UI
 * thread. Every plugin method that needs the player waits on that same future through
 * withController, so its command runs on the main executor once the connection exists. Player
 * listener callbacks and a 500 ms ticker send "playbackState" events to JS through
 * emitPlaybackState. The PlayerView sits in the activity's content view, is placed from web-page
 * coordinates by setVideoBounds, and can switch into a full-window landscape mode whose state,
 * pleinEcran and derniereFenetre, is shared by entrerPleinEcran, quitterPleinEcran, setImmersif
 * and setVideoBounds.
 */
package io.chay.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

@CapacitorPlugin(name = "AndroidExoPlayer")
public class AndroidExoPlayerPlugin extends Plugin {
  /**
   * Lets command lambdas throw checked exceptions, such as the JSON parsing in buildMediaItems,
   * and withController turns any throw into a rejected call.
   */
  private interface ControllerCommand {
    void run(MediaController controller) throws Exception;
  }

  /**
   * Main-looper handler, so the progress ticker and setFondu run on the UI thread, where the
   * controller is also used.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Stays null until the block posted by load() runs, and withController rejects every call made
   * before that.
   */
  private ListenableFuture<MediaController> controllerFuture;
  /**
   * Cached connected controller; emitPlaybackState and the ticker do nothing while it is null.
   */
  private MediaController controller;
  private PlayerView playerView;
  /**
   * True while the view fills the window. It guards entering and leaving so each transition
   * applies once, and it stops setVideoBounds and setImmersif from undoing full screen.
   */
  private boolean pleinEcran = false;
  /**
   * Layout saved on entering full screen and restored on leaving. If the view's params were not
   * FrameLayout params it stays null, and the view keeps its full-window size after leaving.
   */
  private FrameLayout.LayoutParams derniereFenetre = null;

  /**
   * Self-rescheduling progress emitter. Each run sends one event and re-posts itself after 500 ms
   * only while the player is playing or buffering, so the chain stops by itself on pause, end or
   * idle.
   */
  private final Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      if (controller == null) {
        return;
      }

      emitPlaybackState(null);

      if (controller.isPlaying() || controller.getPlaybackState() == Player.STATE_BUFFERING) {
        mainHandler.postDelayed(this, 500);
      }
    }
  };

  @Override
  public void load() {
    super.load();
    // The controller build and the view insertion are done on the UI thread. The completion
    // listener also runs on the main executor, so controller and playerView are only assigned on
    // that thread.
    getActivity().runOnUiThread(() -> {
      SessionToken token = new SessionToken(
        getContext(),
        new ComponentName(getContext(), ChayMediaSessionService.class)
      );

      controllerFuture = new MediaController.Builder(getContext(), token).buildAsync();
      controllerFuture.addListener(() -> {
        try {
          // get() returns without waiting because the listener runs only after the future has
          // completed.
          controller = controllerFuture.get();
          controller.addListener(
            new Player.Listener() {
              @Override
              public void onIsPlayingChanged(boolean isPlaying) {
                // Each play/pause change both reports state and starts or stops the ticker through
                // scheduleProgressUpdates.
                emitPlaybackState(null);
                scheduleProgressUpdates();
              }

              @Override
              public void onPlaybackStateChanged(int playbackState) {
                emitPlaybackState(null);
                scheduleProgressUpdates();
              }

              @Override
              public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // A track change only emits an event and leaves the ticker on its current
                // schedule.
                emitPlaybackState(null);
              }

              @Override
              public void onPlayerError(PlaybackException error) {
                // The error text is attached to a normal state snapshot taken at the moment of the
                // failure.
                emitPlaybackState(error.getMessage());
              }
            }
          );
          // Must come after controller is assigned, because attachPlayerView returns early while
          // it is null.
          attachPlayerView();
          emitPlaybackState(null);
        } catch (ExecutionException exception) {
          // A failed connection is only logged here; later withController calls get the same
          // ExecutionException from the future and reject.
          Log.e("ExoPlayerPlugin", "Unable to connect to the media session service.", exception);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
        }
      }, ContextCompat.getMainExecutor(getContext()));
    });
  }

  @PluginMethod
  public void playMedia(PluginCall call) {
    String source = call.getString("url");
    // The URL is checked before waiting on the controller, so a bad URL is rejected even while the
    // connection is pending.
    if (!isHttpUrl(source)) {
      call.reject("L’URL du média est invalide.");
      return;
    }

    String mediaType = call.getString("mediaType", "audio");
    String title = call.getString("title", "Média");
    String artist = call.getString("artist", "CHAY");
    String artworkUrl = call.getString("artworkUrl", "");
    String initialQueueId = call.getString("queueId");
    // Negative start positions are clamped to 0. A value of 12.5 s becomes 12500 ms at the
    // conversion below.
    double initialPositionSeconds = Math.max(0, call.getDouble("initialPositionSeconds", 0.0));
    JSArray queue = call.getArray("queue");
    int requestedQueueIndex = Math.max(0, call.getInt("queueIndex", 0));
    String route = call.getString("route");

    withController(call, (player) -> {
      // The route is handed to the service before the items change.
      ChayMediaSessionService.definirRoute(getContext(), route);

      List<MediaItem> items = buildMediaItems(queue, source, mediaType, title, artist, artworkUrl, initialQueueId);
      if (items.isEmpty()) {
        call.reject("La file de lecture ne contient aucun média valide.");
        return;
      }

      // Picks the start item by queueId first, then by URL, then by the clamped queueIndex.
      int queueIndex = findRequestedIndex(items, source, initialQueueId, requestedQueueIndex);
      long initialPositionMs = (long) (initialPositionSeconds * 1000);

      // The playlist is rebuilt only when the count, current index, current URL or any id/URI
      // differs. When it is identical, playback continues from its current position and
      // initialPositionSeconds is ignored. An ended player restarts at 0, and an idle one is
      // prepared again.
      if (
        player.getMediaItemCount() != items.size() ||
        player.getCurrentMediaItemIndex() != queueIndex ||
        !source.equals(currentSource(player)) ||
        !sameQueue(player, items)
      ) {
        player.setMediaItems(items, queueIndex, initialPositionMs);
        player.prepare();
      } else if (player.getPlaybackState() == Player.STATE_ENDED) {
        player.seekTo(0);
      } else if (player.getPlaybackState() == Player.STATE_IDLE) {
        player.prepare();
      }

      // Reached on every branch, so the call always ends with playback requested.
      player.play();
      emitPlaybackState(null);
      call.resolve();
    });
  }

  @PluginMethod
  public void pauseMedia(PluginCall call) {
    withController(call, (player) -> {
      player.pause();
      call.resolve();
    });
  }

  @PluginMethod
  public void resumeMedia(PluginCall call) {
    withController(call, (player) -> {
      // seekTo(0) restarts the current item. When idle, prepare is skipped if the list is empty,
      // because there is nothing to load.
      if (player.getPlaybackState() == Player.STATE_ENDED) {
        player.seekTo(0);
      } else if (player.getPlaybackState() == Player.STATE_IDLE && player.getMediaItemCount() > 0) {
        player.prepare();
      }

      player.play();
      call.resolve();
    });
  }

  @PluginMethod
  public void seekMedia(PluginCall call) {
    // Negative values are clamped to 0. The cast truncates, so 1.9999 s becomes 1999 ms.
    double positionSeconds = Math.max(0, call.getDouble("positionSeconds", 0.0));

    withController(call, (player) -> {
      player.seekTo((long) (positionSeconds * 1000));
      call.resolve();
    });
  }

  @PluginMethod
  public void reorderQueue(PluginCall call) {
    JSArray queueIds = call.getArray("queueIds");

    withController(call, (player) -> {
      if (queueIds == null) {
        call.resolve();
        return;
      }

      // Moves items so their order follows queueIds. targetIndex marks the prefix already placed,
      // and the search starts there, so repeated or unknown ids move nothing. For the list [a,b,c]
      // with ids [c,a], c moves from 2 to 0, giving [c,a,b]; a is then found at 1 and stays. Items
      // not listed keep their relative order after the listed ones.
      int targetIndex = 0;
      for (int index = 0; index < queueIds.length(); index += 1) {
        String targetQueueId = queueIds.optString(index, null);
        // Entries that give null are skipped without advancing targetIndex.
        if (targetQueueId == null) {
          continue;
        }

        int currentIndex = -1;
        for (int candidate = targetIndex; candidate < player.getMediaItemCount(); candidate += 1) {
          if (targetQueueId.equals(player.getMediaItemAt(candidate).mediaId)) {
            currentIndex = candidate;
            break;
          }
        }

        if (currentIndex >= 0) {
          if (currentIndex != targetIndex) {
            player.moveMediaItem(currentIndex, targetIndex);
          }
          targetIndex += 1;
        }
      }

      emitPlaybackState(null);
      call.resolve();
    });
  }

  @PluginMethod
  public void setFondu(PluginCall call) {
    // Treats a null result as false.
    boolean actif = Boolean.TRUE.equals(call.getBoolean("actif", false));
    // Posted to the main handler instead of going through withController, so it resolves even
    // before the controller is connected.
    mainHandler.post(() -> {
      ChayMediaSessionService.definirFondu(actif);
      call.resolve();
    });
  }

  @PluginMethod
  public void setRepeatMode(PluginCall call) {
    String mode = call.getString("mode", "off");

    withController(call, (player) -> {
      // Any mode other than "one" or "all", including the default "off", maps to REPEAT_MODE_OFF.
      player.setRepeatMode("one".equals(mode) ? Player.REPEAT_MODE_ONE : "all".equals(mode) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
      call.resolve();
    });
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    // Clamped to [0,1], so 1.4 becomes 1.0 and -0.2 becomes 0.
    double volume = Math.max(0, Math.min(1, call.getDouble("volume", 1.0)));

    withController(call, (player) -> {
      player.setVolume((float) volume);
      call.resolve();
    });
  }

  @PluginMethod
  public void stopMedia(PluginCall call) {
    withController(call, (player) -> {
      player.stop();
      // After clearing, the item count is 0, so the next playMedia always takes the rebuild
      // branch.
      player.clearMediaItems();
      emitPlaybackState(null);
      call.resolve();
    });
  }

  @PluginMethod
  public void setFullscreen(PluginCall call) {
    boolean active = call.getBoolean("active", false);
    // There is no view until the controller connects, so calls made earlier resolve without doing
    // anything.
    if (playerView == null || getActivity() == null) {
      call.resolve();
      return;
    }

    getActivity().runOnUiThread(() -> {
      if (active) {
        entrerPleinEcran();
      } else {
        quitterPleinEcran(false);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void setImmersif(PluginCall call) {
    boolean active = call.getBoolean("active", false);
    if (getActivity() == null) {
      call.resolve();
      return;
    }

    getActivity().runOnUiThread(() -> {
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
        getActivity().getWindow(),
        getActivity().getWindow().getDecorView()
      );

      if (active) {
        getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
      } else if (!pleinEcran) {
        getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        controller.show(WindowInsetsCompat.Type.systemBars());
      }
      call.resolve();
    });
  }

  /**
   * Saves the current layout, then makes the view fill its parent with a black background and
   * visible controls. bringToFront lifts it above the web view in the content FrameLayout. The
   * fullscreen button leaves through quitterPleinEcran(true), so JS is told.
   */
  private void entrerPleinEcran() {
    if (playerView == null || getActivity() == null || pleinEcran) {
      return;
    }

    pleinEcran = true;
    if (playerView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      // Constructs a new params object from the current one, so later layout changes to the view
      // leave the saved frame intact.
      derniereFenetre = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) playerView.getLayoutParams());
    }

    playerView.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    playerView.setBackgroundColor(android.graphics.Color.BLACK);
    playerView.setUseController(true);
    playerView.setControllerShowTimeoutMs(3000);
    playerView.setFullscreenButtonClickListener((isFullscreen) -> quitterPleinEcran(true));
    playerView.setVisibility(View.VISIBLE);
    playerView.bringToFront();
    playerView.showController();

    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
      getActivity().getWindow(),
      getActivity().getWindow().getDecorView()
    );
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  /**
   * notifierJs is true when leaving starts on the native side (the player button, or
   * setVideoBounds hiding the view), and it then sends JS a "fullscreen" event with active false.
   * It is false when JS itself asked to leave.
   */
  private void quitterPleinEcran(boolean notifierJs) {
    if (playerView == null || getActivity() == null || !pleinEcran) {
      return;
    }

    pleinEcran = false;
    playerView.setUseController(false);
    playerView.setFullscreenButtonClickListener(null);
    playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    if (derniereFenetre != null) {
      playerView.setLayoutParams(derniereFenetre);
    }

    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
      getActivity().getWindow(),
      getActivity().getWindow().getDecorView()
    );
    controller.show(WindowInsetsCompat.Type.systemBars());

    if (notifierJs) {
      JSObject evenement = new JSObject();
      evenement.put("active", false);
      notifyListeners("fullscreen", evenement);
    }
  }

  @PluginMethod
  public void setVideoBounds(PluginCall call) {
    if (playerView == null || getActivity() == null) {
      call.resolve();
      return;
    }

    boolean visible = call.getBoolean("visible", false);
    double left = call.getDouble("left", 0.0);
    double top = call.getDouble("top", 0.0);
    double width = call.getDouble("width", 0.0);
    double height = call.getDouble("height", 0.0);
    double viewportWidth = call.getDouble("viewportWidth", 0.0);

    getActivity().runOnUiThread(() -> {
      // Checked again because handleOnDestroy may clear playerView between posting and running.
      if (playerView == null) {
        return;
      }

      // En plein écran natif, les mises à jour du cadre restent sans effet.
      if (pleinEcran && visible) {
        call.resolve();
        return;
      }

      // A hidden or zero-size frame leaves full screen with a JS notification, then hides the
      // view.
      if (!visible || width <= 0 || height <= 0) {
        quitterPleinEcran(true);
        playerView.setVisibility(View.GONE);
        call.resolve();
        return;
      }

      View contenu = getActivity().findViewById(android.R.id.content);
      View webView = bridge == null ? null : bridge.getWebView();
      if (contenu == null || webView == null) {
        playerView.setVisibility(View.GONE);
        call.reject("Impossible de positionner la surface vidéo Android.");
        return;
      }

      int[] surcoucheOrigine = new int[2];
      int[] webOrigine = new int[2];
      contenu.getLocationOnScreen(surcoucheOrigine);
      webView.getLocationOnScreen(webOrigine);

      // The scale converts page pixels to device pixels as WebView width over viewportWidth. A
      // 1080 px wide WebView with viewportWidth 360 gives 3.0, so left 20 and width 320 become 60
      // px and 960 px. Math.max(1, ...) avoids dividing by a missing 0, and the scale is 0 only
      // while the WebView has no width.
      double echelle = webView.getWidth() / Math.max(1, viewportWidth);
      if (echelle <= 0) {
        playerView.setVisibility(View.GONE);
        call.resolve();
        return;
      }

      // Margins are measured inside the content view, so the WebView's offset from it is added. A
      // WebView 63 px below the content top with top 10 and scale 3 gives a topMargin of 93.
      int x = webOrigine[0] - surcoucheOrigine[0] + (int) Math.round(left * echelle);
      int y = webOrigine[1] - surcoucheOrigine[1] + (int) Math.round(top * echelle);
      int largeur = (int) Math.round(width * echelle);
      int hauteur = (int) Math.round(height * echelle);

      FrameLayout.LayoutParams parametres = new FrameLayout.LayoutParams(
        largeur,
        hauteur,
        android.view.Gravity.TOP | android.view.Gravity.START
      );
      parametres.leftMargin = x;
      parametres.topMargin = y;
      playerView.setLayoutParams(parametres);
      playerView.setVisibility(View.VISIBLE);
      call.resolve();
    });
  }

  /**
   * Adds a hidden 1x1 view without controls at the top-left of the content view, bound to the
   * controller; setVideoBounds later sizes and shows it. If the content view is missing,
   * playerView is still set but never shown.
   */
  private void attachPlayerView() {
    if (controller == null || getActivity() == null) {
      return;
    }

    playerView = new PlayerView(getContext());
    playerView.setUseController(false);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    playerView.setPlayer(controller);
    playerView.setVisibility(View.GONE);

    ViewGroup contenu = getActivity().findViewById(android.R.id.content);
    if (contenu != null) {
      contenu.addView(
        playerView,
        new FrameLayout.LayoutParams(
          1,
          1,
          android.view.Gravity.TOP | android.view.Gravity.START
        )
      );
    }
  }

  /**
   * Waits on the future rather than on controller, so calls made before the connection finishes
   * are queued and run on the main executor once it does. Any exception thrown by the command,
   * such as a non-object queue entry, rejects the call with a generic message.
   */
  private void withController(PluginCall call, ControllerCommand command) {
    ListenableFuture<MediaController> future = controllerFuture;
    if (future == null) {
      call.reject("Le lecteur Android n’est pas encore initialisé.");
      return;
    }

    future.addListener(() -> {
      try {
        controller = future.get();
        command.run(controller);
      } catch (ExecutionException exception) {
        call.reject("Impossible de connecter le lecteur Android.", exception);
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
        call.reject("La connexion au lecteur Android a été interrompue.", exception);
      } catch (Exception exception) {
        call.reject("La commande du lecteur Android a échoué.", exception);
      }
    }, ContextCompat.getMainExecutor(getContext()));
  }

  /**
   * Queue entries prefer "audio_url" over "url", "cover_url" over "artworkUrl", and "queueId" over
   * "id" and then the URL; entries without an http(s) URL are dropped. If nothing survives, or no
   * queue is given, one item is built from the call's own fields. That item's URL was already
   * validated in playMedia.
   */
  private List<MediaItem> buildMediaItems(
    JSArray queue,
    String initialUrl,
    String initialMediaType,
    String initialTitle,
    String initialArtist,
    String initialArtworkUrl,
    String initialQueueId
  ) throws Exception {
    List<MediaItem> items = new ArrayList<>();

    if (queue != null && queue.length() > 0) {
      for (int index = 0; index < queue.length(); index += 1) {
        JSONObject source = queue.getJSONObject(index);
        String url = source.optString("audio_url", source.optString("url", ""));
        if (!isHttpUrl(url)) {
          continue;
        }

        items.add(
          createMediaItem(
            url,
            source.optString("mediaType", initialMediaType),
            source.optString("title", "Média"),
            source.optString("artist", "CHAY"),
            source.optString("cover_url", source.optString("artworkUrl", "")),
            source.optString("queueId", source.optString("id", url))
          )
        );
      }
    }

    if (items.isEmpty()) {
      items.add(createMediaItem(
        initialUrl,
        initialMediaType,
        initialTitle,
        initialArtist,
        initialArtworkUrl,
        initialQueueId == null ? initialUrl : initialQueueId
      ));
    }

    return items;
  }

  private MediaItem createMediaItem(
    String url,
    String mediaType,
    String title,
    String artist,
    String artworkUrl,
    String queueId
  ) {
    Uri uri = Uri.parse(url);
    Bundle extras = new Bundle();
    // Read back by emitPlaybackState to report mediaType and isLive.
    extras.putString("mediaType", mediaType);

    // Le Bundle rend mediaType disponible dans les métadonnées de l’élément courant.
    MediaMetadata.Builder metadata = new MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist)
      .setExtras(extras);

    if (isHttpUrl(artworkUrl)) {
      metadata.setArtworkUri(Uri.parse(artworkUrl));
    }

    MediaItem.Builder item = new MediaItem.Builder()
      .setMediaId(queueId)
      .setUri(uri)
      .setMediaMetadata(metadata.build());

    // Only "radio" items get a default live configuration, which matches the isLive flag in
    // emitted events.
    if ("radio".equals(mediaType)) {
      item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());
    }

    return item.build();
  }

  /**
   * Takes an id match first, then the first URI equal to source, then the requested index capped
   * at the last item. For 3 items, 7 gives 2. The caller guarantees items is non-empty, so size -
   * 1 is at least 0.
   */
  private int findRequestedIndex(List<MediaItem> items, String source, String initialQueueId, int requestedQueueIndex) {
    if (initialQueueId != null) {
      for (int index = 0; index < items.size(); index += 1) {
        if (initialQueueId.equals(items.get(index).mediaId)) {
          return index;
        }
      }
    }

    for (int index = 0; index < items.size(); index += 1) {
      if (source.equals(items.get(index).localConfiguration.uri.toString())) {
        return index;
      }
    }

    return Math.min(requestedQueueIndex, items.size() - 1);
  }

  /**
   * Compares id and URI position by position, so a change in metadata alone, such as a title or
   * artwork, does not count as a different queue.
   */
  private boolean sameQueue(MediaController player, List<MediaItem> items) {
    if (player.getMediaItemCount() != items.size()) {
      return false;
    }

    for (int index = 0; index < items.size(); index += 1) {
      MediaItem current = player.getMediaItemAt(index);
      MediaItem next = items.get(index);
      if (
        !current.mediaId.equals(next.mediaId) ||
        !current.localConfiguration.uri.equals(next.localConfiguration.uri)
      ) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns "" when there is no current item, which never equals an http(s) source and so forces a
   * rebuild in playMedia.
   */
  private String currentSource(MediaController player) {
    MediaItem item = player.getCurrentMediaItem();
    return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
  }

  /**
   * Needs a non-null host and an http or https scheme in any letter case, so relative paths and
   * other schemes are rejected.
   */
  private boolean isHttpUrl(String value) {
    if (value == null) {
      return false;
    }

    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    return uri.getHost() != null && (
      "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
    );
  }

  private void emitPlaybackState(String errorMessage) {
    if (controller == null) {
      return;
    }

    // mediaType comes from the extras set in createMediaItem and falls back to "audio" when there
    // is no item or extra.
    MediaItem item = controller.getCurrentMediaItem();
    Uri uri = item == null || item.localConfiguration == null
      ? null
      : item.localConfiguration.uri;
    Bundle extras = item == null ? null : item.mediaMetadata.extras;
    String mediaType = extras == null ? "audio" : extras.getString("mediaType", "audio");
    long currentPosition = Math.max(0, controller.getCurrentPosition());
    long duration = Math.max(0, controller.getDuration());
    long bufferedPosition = Math.max(0, controller.getBufferedPosition());
    int playbackState = controller.getPlaybackState();

    JSObject event = new JSObject();
    event.put("source", uri == null ? "" : uri.toString());
    event.put("queueId", item == null ? "" : item.mediaId);
    event.put("mediaType", mediaType);
    event.put("isPlaying", controller.isPlaying());
    event.put("isBuffering", playbackState == Player.STATE_BUFFERING);
    event.put("isEnded", playbackState == Player.STATE_ENDED);
    event.put("isLive", "radio".equals(mediaType));
    // Times are converted from ms to seconds, and negative positions are clamped to 0 first. An
    // unknown duration is reported as 0.
    event.put("currentTime", currentPosition / 1000.0);
    event.put("duration", duration == C.TIME_UNSET ? 0 : duration / 1000.0);
    event.put(
      "bufferedRatio",
      duration > 0 && duration != C.TIME_UNSET ? Math.min(1, bufferedPosition / (double) duration) : 0
    );
    if (errorMessage != null) {
      event.put("error", errorMessage);
    }
    notifyListeners("playbackState", event);
  }

  private void scheduleProgressUpdates() {
    // Removing any pending run first keeps at most one ticker chain alive.
    mainHandler.removeCallbacks(progressTicker);
    if (controller != null && (controller.isPlaying() || controller.getPlaybackState() == Player.STATE_BUFFERING)) {
      mainHandler.postDelayed(progressTicker, 500);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // The ticker is stopped before the fields are cleared. releaseFuture then releases the
    // controller whether it is connected or still pending, and the null future makes later
    // withController calls reject as not initialized.
    mainHandler.removeCallbacks(progressTicker);
    if (playerView != null) {
      ViewGroup parent = (ViewGroup) playerView.getParent();
      if (parent != null) {
        parent.removeView(playerView);
      }
      playerView.setPlayer(null);
      playerView = null;
    }
    if (controllerFuture != null) {
      MediaController.releaseFuture(controllerFuture);
      controllerFuture = null;
    }
    controller = null;
    super.handleOnDestroy();
  }
}

package io.chay.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Notifications de messages privés sous forme de conversation, avec réponse
 * directe et bulle (Android 11 et plus).
 */
final class ConversationNotifier {

  static final String TAG = "chay-conversation";
  static final String CANAL = "chay-messages";

  /** Action de l'intention de réponse directe, adressée à MainActivity. */
  static final String ACTION_REPONDRE = "io.chay.app.REPONDRE";

  /** Clé sous laquelle androidx range la réponse. Doit être la même en lecture et en collecte. */
  static final String CLE_REPONSE = "chay_reponse";

  /** Extras de l'intention de réponse : conversation et route à ouvrir. */
  static final String EXTRA_CONVERSATION = "chay_conversation";
  static final String EXTRA_ROUTE = "chay_route";

  private ConversationNotifier() {}

  /** Identifiant de conversation accepté : 1 à 64 caractères parmi [A-Za-z0-9_-]. */
  static boolean idValide(String id) {
    // Ids are embedded in shortcut ids, person keys and routes, so only this restricted form is
    // accepted.
    return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
  }

  static int notificationId(String id) {
    // The notification is keyed by TAG plus this hash. Two different ids with the same hash share
    // a notification slot.
    return id.hashCode();
  }

  /**
   * Affiche le message sous forme de conversation.
   *
   * @return {@code true} si la notification a été publiée, {@code false} si
   *         l'identifiant est invalide ou si la publication a été refusée.
   */
  static boolean afficher(Context context, Bundle data) {
    String cible = data.getString("target_id");
    if (!idValide(cible)) return false;

    String nom = texte(data.getString("expediteur"), "Message");
    // The body falls back from "gcm.notification.body" to "body", then to empty text.
    String corps = texte(data.getString("gcm.notification.body"), texte(data.getString("body"), ""));
    String route = data.getString("route");
    if (route == null || !route.startsWith("/") || route.startsWith("//")) {
      // Ne jamais permettre à une charge utile de sortir de l'application.
      route = "/messages?c=" + cible;
    }

    // The channel must exist before notifying on Android 8 and later.
    creerCanal(context);

    // avatar() may block on the network, up to 3 s to connect plus 3 s per read. On the main
    // thread Android refuses the call, and the fallback letter is used.
    IconCompat avatar = IconCompat.createWithAdaptiveBitmap(avatar(data.getString("avatar"), nom));
    Person moi = new Person.Builder().setName("Vous").setKey("moi").build();
    Person autre = new Person.Builder()
      .setName(nom)
      .setKey("u_" + cible)
      .setIcon(avatar)
      .setImportant(true)
      .build();

    // The shortcut, its locus id and the notification all use this one id, so the system links
    // notification, conversation and bubble.
    String shortcutId = "conv_" + cible;

    // ── Raccourci de conversation, lié à la notification et à la bulle ──
    Intent ouvrirConversation = intentionOuvrir(context, MainActivity.class, cible, route)
      .setAction(Intent.ACTION_VIEW);
    ShortcutInfoCompat raccourci = new ShortcutInfoCompat.Builder(context, shortcutId)
      .setLongLived(true)
      .setShortLabel(nom)
      .setIcon(avatar)
      .setPerson(autre)
      .setLocusId(new LocusIdCompat(shortcutId))
      .setIntent(ouvrirConversation)
      .build();
    try {
      ShortcutManagerCompat.pushDynamicShortcut(context, raccourci);
    } catch (RuntimeException inutile) {
      // Échec du raccourci : la notification s'affiche quand même.
    }

    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(moi);
    // Each notification holds only the latest message. A new one for the same conversation
    // replaces it, since TAG and id are the same.
    style.addMessage(corps, System.currentTimeMillis(), autre);

    int id = notificationId(cible);
    // From Android 12 a PendingIntent must state its mutability. The reply intent must be mutable
    // for the typed text to be added.
    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

    // Request codes id, id+1 and id+2 keep the three PendingIntents of one conversation apart.
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
    PendingIntent ouvrir = PendingIntent.getActivity(
      context,
      id,
      intentionOuvrir(context, MainActivity.class, cible, route),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // ── Réponse directe ──
    // L'intention doit rester modifiable pour recevoir le texte saisi.
    Intent repondreIntent = new Intent(context, MainActivity.class)
      .setAction(ACTION_REPONDRE)
      .putExtra(EXTRA_CONVERSATION, cible)
      .putExtra(EXTRA_ROUTE, route)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent repondre = PendingIntent.getActivity(
      context,
      id + 1,
      repondreIntent,
      mutable | PendingIntent.FLAG_UPDATE_CURRENT
    );

    // The reply text is read back under CLE_REPONSE.
    RemoteInput entree = new RemoteInput.Builder(CLE_REPONSE).setLabel("Répondre…").build();
    NotificationCompat.Action action = new NotificationCompat.Action.Builder(
        IconCompat.createWithResource(context, R.drawable.ic_stat_chay),
        "Répondre",
        repondre
      )
      .addRemoteInput(entree)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(true)
      .setAllowGeneratedReplies(true)
      .build();

    NotificationCompat.Builder base = new NotificationCompat.Builder(context, CANAL)
      .setSmallIcon(R.drawable.ic_stat_chay)
      .setContentTitle(nom)
      .setContentText(corps)
      .setStyle(style)
      .setShortcutId(shortcutId) // lien vers le raccourci de conversation
      .setLocusId(new LocusIdCompat(shortcutId))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(ouvrir)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false) // alerte à chaque message
      .addPerson(autre)
      .addAction(action);

    // ── La bulle ──
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      PendingIntent ouvrirBulle = PendingIntent.getActivity(
        context,
        id + 2,
        intentionOuvrir(context, BubbleActivity.class, cible, route),
        mutable | PendingIntent.FLAG_UPDATE_CURRENT
      );

      base.setBubbleMetadata(
        new NotificationCompat.BubbleMetadata.Builder(ouvrirBulle, avatar)
          .setDesiredHeight(640)
          .setAutoExpandBubble(false) // ne jamais imposer l'ouverture dans le dos de l'utilisateur
          .setSuppressNotification(false) // garder la trace dans le tiroir
          .build()
      );
    }

    try {
      // effacer cancels with the same TAG and id, so both must stay in step.
      NotificationManagerCompat.from(context).notify(TAG, id, base.build());
      return true;
    } catch (SecurityException inutile) {
      // Permission de notifier retirée.
      return false;
    }
  }

  static void effacer(Context context, String cible) {
    if (!idValide(cible)) return;
    NotificationManagerCompat.from(context).cancel(TAG, notificationId(cible));
  }

  private static Intent intentionOuvrir(Context context, Class<?> cible, String id, String route) {
    // The timestamp makes the message id differ on every call.
    return new Intent(context, cible)
      .putExtra("google.message_id", "chay-" + id + "-" + System.currentTimeMillis())
      .putExtra("target_type", "message")
      .putExtra("target_id", id)
      .putExtra("route", route)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  private static void creerCanal(Context context) {
    // Le canal n'est créé que s'il n'existe pas encore : ses réglages existants restent intacts.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel(CANAL) != null) return;
    NotificationChannel canal = new NotificationChannel(CANAL, "Messages privés", NotificationManager.IMPORTANCE_HIGH);
    canal.setDescription("Messages reçus dans l'application (bulles et conversations).");
    // Bubbles need the channel's permission from Android 10 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) canal.setAllowBubbles(true);
    manager.createNotificationChannel(canal);
  }

  private static String texte(String brut, String secours) {
    // Null or blank input takes the fallback. Non-blank text is returned untrimmed.
    return brut == null || brut.trim().isEmpty() ? secours : brut;
  }

  /**
   * Construit l'avatar de l'expéditeur (192 × 192) : l'image HTTPS recadrée au
   * centre si elle se télécharge dans les délais, sinon la première lettre du nom
   * sur fond coloré.
   */
  private static Bitmap avatar(String url, String nom) {
    Bitmap source = null;
    if (url != null && url.startsWith("https://")) {
      HttpURLConnection connexion = null;
      try {
        connexion = (HttpURLConnection) new URL(url).openConnection();
        connexion.setConnectTimeout(3000);
        connexion.setReadTimeout(3000);
        connexion.setInstanceFollowRedirects(true);
        // Only a 200 response is decoded. decodeStream returning null on unreadable data also
        // leads to the letter.
        if (connexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try (InputStream flux = connexion.getInputStream()) {
            source = BitmapFactory.decodeStream(flux);
          }
        }
      } catch (Exception inutile) {
        // Réseau coupé ou URL impossible : on se rabat sur la lettre.
      } finally {
        if (connexion != null) connexion.disconnect();
      }
    }

    final int taille = 192;
    Bitmap rendu = Bitmap.createBitmap(taille, taille, Bitmap.Config.ARGB_8888);
    Canvas toile = new Canvas(rendu);

    if (source != null) {
      // On recadre au centre : un avatar n'est pas toujours carré.
      int cote = Math.min(source.getWidth(), source.getHeight());
      // A 300×200 image gives cote 200 and source rectangle (50, 0, 250, 200).
      Rect centrage = new Rect(
        (source.getWidth() - cote) / 2,
        (source.getHeight() - cote) / 2,
        (source.getWidth() + cote) / 2,
        (source.getHeight() + cote) / 2
      );
      toile.drawBitmap(source, centrage, new Rect(0, 0, taille, taille), new Paint(Paint.FILTER_BITMAP_FLAG));
      return rendu;
    }

    // Repli : la première lettre du nom, centrée sur un fond violet.
    toile.drawColor(Color.rgb(138, 86, 226));
    Paint encre = new Paint(Paint.ANTI_ALIAS_FLAG);
    encre.setColor(Color.WHITE);
    encre.setTextSize(taille * 0.42f);
    encre.setTextAlign(Paint.Align.CENTER);
    // nom is never null here, since texte() falls back to "Message". Only a blank name gives "?".
    String lettre = nom.trim().isEmpty() ? "?" : nom.trim().substring(0, 1).toUpperCase();
    // ascent is negative and descent positive, so this centres the glyph height on the middle line
    // rather than the baseline.
    float baseline = taille / 2f - (encre.descent() + encre.ascent()) / 2f;
    toile.drawText(lettre, taille / 2f, baseline, encre);
    return rendu;
  }
}

/*
 * Robolectric tests of private-message notifications. A push handed to ChayMessagingService
 * becomes a conversation notification from ConversationNotifier, with a shortcut, a reply action
 * and a bubble. Malformed or other pushes give none, and a missing sender, text or route falls
 * back to a default. Further tests follow a typed reply, and a start from the notification or the
 * bubble, into ChayConversation events and calls on the page. Notifications are looked up by
 * ConversationNotifier.TAG and the hashCode of the conversation id.
 */
package io.chay.app;

import static io.chay.app.AppTest.evenement;
import static io.chay.app.AppTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.chay.stubs.Hote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private Hote hote;

  @After
  public void fermer() {
    if (hote != null) hote.fermer();
  }

  /** FCM's part: a push handed to the app's messaging service. */
  private void pousser(String... cleValeur) {
    Bundle push = new Bundle();
    for (int i = 0; i < cleValeur.length; i += 2) push.putString(cleValeur[i], cleValeur[i + 1]);
    // The service checks only target_type before handing the extras to ConversationNotifier; every
    // other check is ConversationNotifier's.
    Robolectric.buildService(ChayMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
  }

  private Notification notification(String conversation) {
    // The id is the conversation string's hashCode, so "c1" and "c3" each have their own
    // notification; null when none is posted.
    return shadowOf(notifications).getNotification(ConversationNotifier.TAG, conversation.hashCode());
  }

  private static Intent intention(PendingIntent pendingIntent) {
    // Reads back the Intent the PendingIntent was built from, to check its extras and target.
    return shadowOf(pendingIntent).getSavedIntent();
  }

  @Test
  public void unPushDevientUneConversationAvecRaccourciReponseEtBulle() {
    // Both a notification body and a plain body are given; the text shown must be the notification
    // body.
    pousser("target_type", "message", "target_id", "c1", "expediteur", "Alice", "gcm.notification.body", "Bonjour !",
        "body", "autre", "route", "/messages?c=c1&m=9");
    Notification n = notification("c1");
    assertEquals("chay-messages", n.getChannelId());
    // The shortcut id is conv_ followed by the conversation id, the same id as the dynamic
    // shortcut checked below.
    assertEquals("conv_c1", n.getShortcutId());
    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    assertEquals("Bonjour !", style.getMessages().get(0).getText().toString());
    assertEquals("Alice", style.getMessages().get(0).getPerson().getName().toString());
    // The sender gets an icon although the push carries none.
    assertNotNull(style.getMessages().get(0).getPerson().getIcon());
    assertEquals("conv_c1", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
    Notification.Action repondre = n.actions[0];
    // The first action is the reply: its input key is CLE_REPONSE and its intent carries the
    // push's route.
    assertEquals(ConversationNotifier.CLE_REPONSE, repondre.getRemoteInputs()[0].getResultKey());
    assertEquals("/messages?c=c1&m=9", intention(repondre.actionIntent).getStringExtra(ConversationNotifier.EXTRA_ROUTE));
    // The bubble opens BubbleActivity.
    assertEquals(BubbleActivity.class.getName(), intention(n.getBubbleMetadata().getIntent()).getComponent().getClassName());
  }

  @Test
  public void lesPushMalFormesOuAutresNeDonnentRienEtLesReplisSAppliquent() {
    // A target_id with ../ fails the id check and a commentaire is not a message, so neither posts
    // anything.
    pousser("target_type", "message", "target_id", "../c1", "body", "x");
    pousser("target_type", "commentaire", "target_id", "c2", "body", "x");
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    // A blank sender becomes the title Message, the text comes from body, and a route starting
    // with // is replaced by /messages?c= plus the id.
    pousser("target_type", "message", "target_id", "c3", "expediteur", " ", "body", "Par le corps", "route", "//ailleurs.org");
    Notification n = notification("c3");
    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    assertEquals("Par le corps", style.getMessages().get(0).getText().toString());
    assertEquals("Message", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/messages?c=c3", intention(n.contentIntent).getStringExtra("route"));
    // With no body at all the text shown is empty.
    pousser("target_type", "message", "target_id", "c4", "route", "https://ailleurs.org");
    assertEquals("", notification("c4").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // idValide rejects 65 characters and accepts A_z-9; the other tests show it also rejects ../c1
    // and c 1.
    assertFalse(ConversationNotifier.idValide("a".repeat(65)));
    assertTrue(ConversationNotifier.idValide("A_z-9"));
  }

  @Test
  public void laReponseTapeeArriveALaPageEtEffacerRetireLaNotification() throws Exception {
    // The push is posted before the app starts, so the reply action already exists.
    pousser("target_type", "message", "target_id", "c1", "expediteur", "Alice", "body", "Bonjour");
    hote = AppTest.demarrer();
    String reponse = hote.appeler("ChayConversation", "addListener", options("eventName", "reponse"));
    Intent texte = new Intent();
    Bundle saisie = new Bundle();
    saisie.putCharSequence(ConversationNotifier.CLE_REPONSE, "Salut Alice");
    // Adds the typed text to the Intent as the system does for an inline reply.
    RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(ConversationNotifier.CLE_REPONSE).build()}, texte, saisie);
    // Sending the action with that Intent starts an activity, which is handed to the running one
    // as a new Intent.
    notification("c1").actions[0].actionIntent.send(app, 0, texte);
    hote.activite.newIntent(shadowOf(app).getNextStartedActivity());
    hote.attendre(0);
    // The event carries conversation, text and route; with no route in the push, the route is the
    // default one, and JSON escapes its slash.
    assertEquals("{\"conversation\":\"c1\",\"texte\":\"Salut Alice\",\"route\":\"\\/messages?c=c1\"}", evenement(hote, reponse).toString());
    // Changing the conversation to "c 1" makes the Intent invalid: no new event arrives, so the
    // latest is still c1's.
    Intent malForme = intention(notification("c1").actions[0].actionIntent).putExtra(ConversationNotifier.EXTRA_CONVERSATION, "c 1");
    hote.activite.newIntent(malForme);
    hote.attendre(0);
    assertEquals("c1", evenement(hote, reponse).getString("conversation"));
    // With the valid id c2, an absolute https route and no typed text, the event keeps the
    // conversation, has an empty text and has no route key.
    hote.activite.newIntent(malForme.putExtra(ConversationNotifier.EXTRA_CONVERSATION, "c2").putExtra(ConversationNotifier.EXTRA_ROUTE, "https://ailleurs.org/x"));
    hote.attendre(0);
    assertEquals("{\"conversation\":\"c2\",\"texte\":\"\"}", evenement(hote, reponse).toString());
    // effacer from the main activity removes c1's notification.
    hote.appelerEtAttendre("ChayConversation", "effacer", options("conversation", "c1"));
    assertNull(notification("c1"));
  }

  @Test
  public void depuisLaNotificationOuLaBulle() throws Exception {
    pousser("target_type", "message", "target_id", "c1", "body", "Bonjour");
    // Started with the notification's content Intent, so lancement reports a start from a
    // notification.
    hote = AppTest.demarrer(intention(notification("c1").contentIntent));
    assertTrue(hote.appelerEtAttendre("ChayConversation", "lancement", null).getJSONObject("data").getBoolean("notification"));
    String ouvrir = hote.appeler("ChayConversation", "addListener", options("eventName", "ouvrir"));
    // A RouteMedia Intent with an absolute https address produces no ouvrir event.
    hote.activite.newIntent(new Intent(RouteMedia.ACTION).putExtra(RouteMedia.EXTRA, "https://ailleurs.org/x"));
    hote.attendre(0);
    assertNull(evenement(hote, ouvrir));
    hote.fermer();
    hote = new Hote();
    // Then the bubble, started with the Intent from the bubble metadata.
    hote.lancer(BubbleActivity.class, intention(notification("c1").getBubbleMetadata().getIntent()));
    assertTrue(hote.appelerEtAttendre("ChayConversation", "lancement", null).getJSONObject("data").getBoolean("notification"));
    // effacer from the bubble leaves the notification in place, unlike from the main activity.
    hote.appelerEtAttendre("ChayConversation", "effacer", options("conversation", "c1"));
    assertNotNull(notification("c1"));
  }
}

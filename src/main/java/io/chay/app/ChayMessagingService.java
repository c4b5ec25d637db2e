package io.chay.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Reçoit les messages push (Firebase Cloud Messaging) : un message privé devient une notification
 * de conversation.
 */
public class ChayMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Same kind as the one that ConversationNotifier's own intents carry.
    if ("message".equals(message.getData().get("target_type"))) {
      ConversationNotifier.afficher(this, message.toIntent().getExtras());
    }
  }
}

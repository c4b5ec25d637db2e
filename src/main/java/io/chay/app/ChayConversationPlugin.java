package io.chay.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ChayConversation")
public class ChayConversationPlugin extends Plugin {
  /** Transmet à la page web l'ouverture d'un média ou une réponse tapée depuis une notification. */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (intent == null) return;

    // Demande d'ouverture d'un média : la route est transmise si elle est valide.
    if (RouteMedia.ACTION.equals(intent.getAction())) {
      String route = intent.getStringExtra(RouteMedia.EXTRA);
      if (RouteMedia.valide(route)) {
        JSObject donnees = new JSObject();
        donnees.put("route", route);
        // The last argument keeps the event until a listener registers, so an event sent during a
        // cold start is still delivered.
        notifyListeners("ouvrir", donnees, true);
      }
      // Resetting the action marks the intent as handled, so the same intent is not turned into
      // another "ouvrir" event.
      intent.setAction(Intent.ACTION_MAIN);
      return;
    }

    if (!ConversationNotifier.ACTION_REPONDRE.equals(intent.getAction())) return;

    Bundle reponse = RemoteInput.getResultsFromIntent(intent);
    // With no RemoteInput results, the text is sent as an empty string.
    CharSequence texte = reponse != null ? reponse.getCharSequence(ConversationNotifier.CLE_REPONSE) : null;
    String conversation = intent.getStringExtra(ConversationNotifier.EXTRA_CONVERSATION);
    // Contrôle strict : un identifiant mal formé n'arrive jamais à Capacitor.
    if (!ConversationNotifier.idValide(conversation)) return;

    JSObject donnees = new JSObject();
    donnees.put("conversation", conversation);
    donnees.put("texte", texte != null ? texte.toString() : "");
    // La route n'est transmise que si elle est valide, comme pour l'ouverture d'un média.
    String route = intent.getStringExtra(ConversationNotifier.EXTRA_ROUTE);
    if (RouteMedia.valide(route)) donnees.put("route", route);
    notifyListeners("reponse", donnees, true);

    // L'action est remise à MAIN une fois la réponse transmise.
    intent.setAction(Intent.ACTION_MAIN);
  }

  /** Enlève les notifications d'une conversation, sauf depuis la bulle. */
  @PluginMethod
  public void effacer(PluginCall call) {
    // From a bubble the call resolves without clearing anything.
    if (!(getActivity() instanceof BubbleActivity)) {
      ConversationNotifier.effacer(getContext(), call.getString("conversation"));
    }
    call.resolve();
  }

  /**
   * Indique si l'application a été démarrée depuis une notification ou une bulle
   * plutôt que par le lanceur.
   */
  @PluginMethod
  public void lancement(PluginCall call) {
    Intent intent = getActivity() != null ? getActivity().getIntent() : null;
    // This counts as a notification launch when running in the bubble, when the launch intent
    // carries the FCM "google.message_id" extra or "target_type", or when its action is a media
    // open.
    boolean depuisNotification =
        getActivity() instanceof BubbleActivity
        || (intent != null && (
          intent.hasExtra("google.message_id") || intent.hasExtra("target_type")
          || RouteMedia.ACTION.equals(intent.getAction())));
    JSObject donnees = new JSObject();
    donnees.put("notification", depuisNotification);
    call.resolve(donnees);
  }
}

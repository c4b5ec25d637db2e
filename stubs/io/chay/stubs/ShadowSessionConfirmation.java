package io.chay.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for Android's side of a session commit by an app without the install privilege:
 * the commit sends the app's status IntentSender STATUS_PENDING_USER_ACTION with the system's
 * confirmation intent, and the final status comes once the user answers that dialog
 * ({@link #repondre}: accepted STATUS_SUCCESS, refused STATUS_FAILURE_ABORTED). Robolectric's own
 * session finishes at once with no status.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowSessionConfirmation extends ShadowPackageInstaller.ShadowSession {
  private IntentSender statut;

  @Implementation
  @Override
  protected void commit(IntentSender statut) {
    this.statut = statut;
    int id = ReflectionHelpers.getField(this, "sessionId");
    envoyer(id, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL")
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
  }

  /** The user's answer to the confirmation that the app opened. */
  public static void repondre(Intent confirmation, boolean acceptee) throws Exception {
    int id = confirmation.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
    ShadowSessionConfirmation session = Shadow.extract(
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().openSession(id));
    session.envoyer(id, acceptee ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
  }

  /** Sends the status through the app's own IntentSender, which fills it in only if mutable. */
  private void envoyer(int id, int code, Intent confirmation) {
    Intent resultat = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        .putExtra(PackageInstaller.EXTRA_STATUS, code);
    if (confirmation != null) resultat.putExtra(Intent.EXTRA_INTENT, confirmation);
    try {
      statut.sendIntent(RuntimeEnvironment.getApplication(), 0, resultat, null, null);
    } catch (IntentSender.SendIntentException erreur) {
      throw new IllegalStateException(erreur);
    }
  }
}

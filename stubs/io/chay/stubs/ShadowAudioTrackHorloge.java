package io.chay.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Device stand-in for the phone's audio output: the playback head follows the clock while the track
 * plays (start, pause, stop and flush move it as a device does), a write takes at most what fits in
 * a quarter second ahead of the head, and no timestamp is given. Robolectric's own track plays every
 * frame at once, so a 12 s track would end at once.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackHorloge extends ShadowAudioTrack {
  @RealObject private AudioTrack piste;
  private long ecrites;
  private long tete;
  private long depuis;
  private boolean joue;

  private synchronized void avancer() {
    long maintenant = SystemClock.uptimeMillis();
    if (joue) tete = Math.min(ecrites, tete + (maintenant - depuis) * piste.getSampleRate() / 1000);
    depuis = maintenant;
  }

  private int octetsParTrame() {
    int format = piste.getAudioFormat();
    int octets = format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
    return octets * piste.getChannelCount();
  }

  private synchronized int accepter(int taille) {
    avancer();
    long place = piste.getSampleRate() / 4 - (ecrites - tete);
    int acceptes = (int) Math.max(0, Math.min(taille / octetsParTrame(), place));
    ecrites += acceptes;
    return acceptes * octetsParTrame();
  }

  @Implementation
  @Override
  protected void play() {
    avancer();
    joue = true;
    super.play();
  }

  @Implementation
  protected void native_pause() {
    avancer();
    joue = false;
  }

  @Implementation
  protected void native_stop() {
    native_pause();
  }

  @Implementation
  @Override
  protected synchronized void flush() {
    ecrites = 0;
    tete = 0;
    super.flush();
  }

  @Implementation
  @Override
  protected synchronized int getPlaybackHeadPosition() {
    avancer();
    return (int) tete;
  }

  @Implementation
  protected int native_get_timestamp(long[] horodatage) {
    return AudioTrack.ERROR;
  }

  @Implementation
  @Override
  protected int native_write_byte(byte[] donnees, int debut, int taille, int format, boolean bloquant) {
    return accepter(taille);
  }

  @Implementation
  @Override
  protected int native_write_native_bytes(ByteBuffer donnees, int position, int taille, int format, boolean bloquant) {
    return accepter(taille);
  }
}

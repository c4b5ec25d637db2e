package io.chay.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What a device stand-in (TV, Chromecast) read of a media URL, as a TV reads it (GET from the start,
 * with a Range): its status, type and bytes, and the duration that a WAV header gives (-1 otherwise).
 */
public final class Lecture {
  public final int statut;
  public final String type;
  public final long octets;
  public final long dureeMs;

  private Lecture(int statut, String type, long octets, long dureeMs) {
    this.statut = statut;
    this.type = type;
    this.octets = octets;
    this.dureeMs = dureeMs;
  }

  /** Reads the media; null when it can't be read. */
  static Lecture de(String url) {
    try {
      HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
      connexion.setRequestProperty("Range", "bytes=0-");
      if (connexion.getResponseCode() >= 400) return null;
      byte[] lu;
      try (InputStream flux = connexion.getInputStream()) {
        lu = flux.readAllBytes();
      }
      ByteBuffer entete = ByteBuffer.wrap(lu).order(ByteOrder.LITTLE_ENDIAN);
      long duree = lu.length > 44 && entete.getInt(0) == 0x46464952 ? 1000L * entete.getInt(40) / entete.getInt(28) : -1;
      return new Lecture(connexion.getResponseCode(), connexion.getContentType(), lu.length, duree);
    } catch (IOException | RuntimeException illisible) {
      return null;
    }
  }
}

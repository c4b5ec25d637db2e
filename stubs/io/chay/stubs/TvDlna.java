package io.chay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device stand-in for a DLNA TV (a UPnP MediaRenderer) on 127.0.0.1. It answers the SSDP search
 * with its LOCATION, serves its description, takes the AVTransport and RenderingControl SOAP actions
 * and, on Play, reads the media from the URL it was given (Lecture), as a TV does: the duration that
 * it reports comes from what it read, and the position follows the clock while it plays. Alone: java -cp target/test-classes io.chay.stubs.TvDlna [NAME [SSDP_PORT]]
 */
public final class TvDlna implements Closeable {
  public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
  public static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
  public final String nom;
  public final String udn;
  /** Each action received, with its main argument: "Play", "Seek 0:01:05", "SetVolume 30"… */
  public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
  /** What the TV read of the media URL on Play. */
  public volatile Lecture lu;
  public volatile String uri;
  public volatile int volume = 20;
  private final DatagramSocket ssdp;
  private final HttpServer http;
  private String etat = "NO_MEDIA_PRESENT";
  private long dureeMs = -1;
  private long positionMs;
  private long depuis;

  public TvDlna(String nom, int portSsdp) throws IOException {
    this.nom = nom;
    udn = "uuid:" + java.util.UUID.nameUUIDFromBytes(nom.getBytes(StandardCharsets.UTF_8));
    InetAddress local = InetAddress.getByName("127.0.0.1");
    ssdp = new DatagramSocket(new InetSocketAddress(local, portSsdp));
    http = HttpServer.create(new InetSocketAddress(local, 0), 0);
    http.createContext("/description.xml", echange -> repondre(echange, 200, description()));
    http.createContext("/avt", this::soap);
    http.createContext("/rc", this::soap);
    http.start();
    Thread ecoute = new Thread(this::ecouter, "tv-dlna-ssdp");
    ecoute.setDaemon(true);
    ecoute.start();
  }

  public int portSsdp() {
    return ssdp.getLocalPort();
  }

  public String location() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
  }

  private void ecouter() {
    byte[] tampon = new byte[4096];
    while (!ssdp.isClosed()) {
      DatagramPacket paquet = new DatagramPacket(tampon, tampon.length);
      try {
        ssdp.receive(paquet);
        String recherche = new String(paquet.getData(), 0, paquet.getLength(), StandardCharsets.US_ASCII);
        Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(recherche);
        if (!recherche.startsWith("M-SEARCH") || !st.find()) continue;
        String cible = st.group(1);
        // Unlike a UPnP device, which also answers upnp:rootdevice and its own uuid, this stub
        // answers only ssdp:all, targets containing MediaRenderer, and the AVTransport type.
        if (!cible.equals("ssdp:all") && !cible.contains("MediaRenderer") && !cible.equals(AVT)) continue;
        // The reply goes out at once, without the random delay up to MX seconds that real devices
        // use to spread their answers.
        byte[] reponse = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
            + "\r\nSERVER: Linux UPnP/1.0 TvDlna/1.0\r\nST: " + cible + "\r\nUSN: " + udn + "::" + cible + "\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);
        ssdp.send(new DatagramPacket(reponse, reponse.length, paquet.getSocketAddress()));
      } catch (IOException fermee) {
        return;
      }
    }
  }

  private String description() {
    // The description has no serviceId, SCPDURL or eventSubURL, which UPnP device descriptions
    // carry, so a control point finds no action list and nothing to subscribe to.
    return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + nom
        + "</friendlyName><modelName>TvDlna</modelName><UDN>" + udn + "</UDN><serviceList>"
        + "<service><serviceType>" + RC + "</serviceType><controlURL>/rc</controlURL></service>"
        + "<service><serviceType>" + AVT + "</serviceType><controlURL>/avt</controlURL></service>"
        + "</serviceList></device></root>";
  }

  private synchronized long position() {
    if ("PLAYING".equals(etat)) {
      positionMs += System.currentTimeMillis() - depuis;
      depuis = System.currentTimeMillis();
      if (dureeMs >= 0 && positionMs >= dureeMs) {
        positionMs = dureeMs;
        etat = "STOPPED";
      }
    }
    return positionMs;
  }

  private static String temps(long ms) {
    long s = ms / 1000;
    return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
  }

  private static String argument(String corps, String balise) {
    Matcher m = Pattern.compile("<" + balise + ">(.*?)</" + balise + ">", Pattern.DOTALL).matcher(corps);
    return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&") : null;
  }

  private void soap(HttpExchange echange) throws IOException {
    String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String entete = String.valueOf(echange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
    String service = entete.contains("#") ? entete.substring(0, entete.indexOf('#')) : "";
    String action = entete.substring(entete.indexOf('#') + 1);
    String sortie;
    synchronized (this) {
      position();
      switch (action) {
        case "SetAVTransportURI":
          uri = argument(corps, "CurrentURI");
          etat = "STOPPED";
          positionMs = 0;
          sortie = "";
          break;
        case "Play":
          if (uri == null) { erreur(echange, service, 701, "Transition not available"); return; }
          if (!"PLAYING".equals(etat) && !lire()) { erreur(echange, service, 716, "Resource not found"); return; }
          etat = "PLAYING";
          depuis = System.currentTimeMillis();
          sortie = "";
          break;
        case "Pause":
          if (!"PLAYING".equals(etat)) { erreur(echange, service, 701, "Transition not available"); return; }
          etat = "PAUSED_PLAYBACK";
          sortie = "";
          break;
        case "Stop":
          etat = uri == null ? "NO_MEDIA_PRESENT" : "STOPPED";
          positionMs = 0;
          sortie = "";
          break;
        case "Seek":
          String[] cible = String.valueOf(argument(corps, "Target")).split(":");
          if (uri == null || cible.length != 3) { erreur(echange, service, 711, "Illegal seek target"); return; }
          positionMs = 1000 * (Long.parseLong(cible[0]) * 3600 + Long.parseLong(cible[1]) * 60 + Long.parseLong(cible[2]));
          action += " " + argument(corps, "Target");
          sortie = "";
          break;
        case "GetTransportInfo":
          sortie = "<CurrentTransportState>" + etat + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>";
          break;
        case "GetPositionInfo":
          sortie = "<Track>1</Track><TrackDuration>" + (dureeMs < 0 ? "NOT_IMPLEMENTED" : temps(dureeMs))
              + "</TrackDuration><RelTime>" + temps(positionMs) + "</RelTime>";
          break;
        case "GetVolume":
          sortie = "<CurrentVolume>" + volume + "</CurrentVolume>";
          break;
        case "SetVolume":
          volume = Integer.parseInt(argument(corps, "DesiredVolume"));
          action += " " + volume;
          sortie = "";
          break;
        default:
          erreur(echange, service, 401, "Invalid Action");
          return;
      }
    }
    actions.add(action);
    repondre(echange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
        + action.split(" ")[0] + "Response xmlns:u=\"" + service + "\">" + sortie + "</u:" + action.split(" ")[0]
        + "Response></s:Body></s:Envelope>");
  }

  /** Reads the media as a TV does; the duration comes from what it read. */
  private boolean lire() {
    lu = Lecture.de(uri);
    dureeMs = lu == null ? -1 : lu.dureeMs;
    return lu != null;
  }

  private void erreur(HttpExchange echange, String service, int code, String description) throws IOException {
    repondre(echange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
        + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
        + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
  }

  private static void repondre(HttpExchange echange, int statut, String corps) throws IOException {
    byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
    echange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
    echange.sendResponseHeaders(statut, octets.length);
    echange.getResponseBody().write(octets);
    echange.close();
  }

  @Override
  public void close() {
    ssdp.close();
    http.stop(0);
  }

  public static void main(String[] arguments) throws Exception {
    TvDlna tv = new TvDlna(arguments.length > 0 ? arguments[0] : "TV du salon",
        arguments.length > 1 ? Integer.parseInt(arguments[1]) : 1900);
    System.out.println(tv.nom + " : SSDP sur 127.0.0.1:" + tv.portSsdp() + ", description " + tv.location());
    while (true) {
      Thread.sleep(5000);
      synchronized (tv) {
        System.out.println(tv.actions + " " + tv.etat + " " + temps(tv.position()) + " / " + temps(tv.dureeMs));
      }
    }
  }
}

/*
 * Finds UPnP/DLNA media renderers on the local network and drives them. chercher sends SSDP
 * M-SEARCH datagrams and collects the LOCATION URLs from the replies, then decrire fetches each
 * device description into an Appareil holding its AVTransport and RenderingControl control URLs.
 * Every later command goes through soap, which builds an envelope, posts it with the hand-written
 * HTTP/1.1 client http, and reads single tags back with extraire. The expected order is chercher,
 * then charger with a media URL, then jouer and the other transport actions. typeDistant and
 * deviner pick the MIME type announced in the DIDL-Lite metadata.
 */
package io.chay.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class DlnaTv {
    private DlnaTv() {}

    /**
     * One renderer as read from its description: id is the UDN or else the description URL, the
     * *Url fields are absolute control URLs, and each *Type is the matching service type string;
     * both stay null when the device lists no such service.
     */
    static final class Appareil {
        String id;
        String nom;
        String modele;
        String avTransportUrl;
        String avTransportType;
        String renduUrl;
        String renduType;
    }

    /**
     * Returns renderers that expose AVTransport, in order of first reply and without duplicate
     * ids. Listening lasts about dureeMs plus at most one 400 ms receive timeout, and the
     * descriptions are then fetched one after another, which adds their own time.
     */
    static List<Appareil> chercher(Context contexte, int dureeMs) throws IOException {
        WifiManager wifi = (WifiManager) contexte.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi may filter multicast packets unless a multicast lock is held; with no
        // WifiManager the search still runs without one.
        WifiManager.MulticastLock verrou = wifi != null ? wifi.createMulticastLock("chay-tv") : null;
        if (verrou != null) {
            // Without reference counting, the single release in the finally block frees the lock
            // however many times it was acquired.
            verrou.setReferenceCounted(false);
            verrou.acquire();
        }
        Set<String> descriptions = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The short timeout lets the receive loop recheck the deadline at least every 400 ms
            // instead of blocking until a reply comes.
            socket.setSoTimeout(400);
            // The search goes to the SSDP multicast group, unless the settings "chay.ssdp.hote" and
            // "chay.ssdp.port" point it at another address.
            InetAddress groupe = InetAddress.getByName(System.getProperty("chay.ssdp.hote", "239.255.255.250"));
            int port = Integer.getInteger("chay.ssdp.port", 1900);
            String[] cibles = {"urn:schemas-upnp-org:device:MediaRenderer:1",
                    "urn:schemas-upnp-org:service:AVTransport:1"};
            // Each of the two search targets is sent twice, four datagrams in all, since UDP
            // packets can be lost.
            for (int passage = 0; passage < 2; passage++) {
                for (String cible : cibles) {
                    byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                            + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + cible + "\r\nUSER-AGENT: Android UPnP/1.1 Chay/1.0\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(message, message.length, groupe, port));
                }
            }
            long fin = System.currentTimeMillis() + dureeMs;
            byte[] tampon = new byte[8192];
            while (System.currentTimeMillis() < fin) {
                DatagramPacket paquet = new DatagramPacket(tampon, tampon.length);
                try {
                    socket.receive(paquet);
                } catch (SocketTimeoutException ignore) {
                    // A timeout only means no reply yet; the loop keeps listening until the
                    // deadline.
                    continue;
                }
                String reponse = new String(paquet.getData(), 0, paquet.getLength(), StandardCharsets.UTF_8);
                String location = entete(reponse, "location");
                // Only plain http LOCATION values are kept, matching what http accepts; the set
                // drops repeats from devices that answer several M-SEARCH messages.
                if (location != null && location.startsWith("http://")) descriptions.add(location.trim());
            }
        } finally {
            if (verrou != null && verrou.isHeld()) verrou.release();
        }
        Map<String, Appareil> lecteurs = new LinkedHashMap<>();
        for (String description : descriptions) {
            try {
                Appareil appareil = decrire(description);
                // A device found at several locations or for both targets is kept once by its UDN;
                // devices without an AVTransport service are dropped.
                if (appareil != null && appareil.avTransportUrl != null && !lecteurs.containsKey(appareil.id)) {
                    lecteurs.put(appareil.id, appareil);
                }
            } catch (Exception ignore) {
                // Appareil ignoré si sa description est inaccessible ou illisible.
            }
        }
        return new ArrayList<>(lecteurs.values());
    }

    private static String entete(String reponse, String nom) {
        for (String ligne : reponse.split("\r?\n")) {
            int separateur = ligne.indexOf(':');
            if (separateur <= 0) continue;
            if (ligne.substring(0, separateur).trim().toLowerCase(Locale.ROOT).equals(nom)) {
                return ligne.substring(separateur + 1).trim();
            }
        }
        return null;
    }

    /**
     * Trimmed text of the first element named balise at any depth under parent, in document order,
     * so a root-level lookup can match inside an embedded device; null when none exists.
     */
    private static String texte(Element parent, String balise) {
        NodeList noeuds = parent.getElementsByTagName(balise);
        if (noeuds.getLength() == 0) return null;
        String contenu = noeuds.item(0).getTextContent();
        return contenu != null ? contenu.trim() : null;
    }

    /**
     * Returns null on any non-200 status. Parse and URL errors propagate, and chercher then skips
     * the device.
     */
    static Appareil decrire(String urlDescription) throws Exception {
        Reponse reponse = http("GET", urlDescription, null, null);
        if (reponse.code != 200) return null;
        DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
        fabrique.setNamespaceAware(false);
        fabrique.setExpandEntityReferences(false);
        Element racine = fabrique.newDocumentBuilder()
                .parse(new ByteArrayInputStream(reponse.corps.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String urlBase = texte(racine, "URLBase");
        URL base = new URL(urlBase == null || urlBase.isEmpty() ? urlDescription : urlBase);
        Appareil appareil = new Appareil();
        appareil.nom = texte(racine, "friendlyName");
        appareil.modele = texte(racine, "modelName");
        String udn = texte(racine, "UDN");
        // Without a UDN, the description URL serves as the id used for de-duplication.
        appareil.id = udn != null && !udn.isEmpty() ? udn : urlDescription;
        if (appareil.nom == null || appareil.nom.isEmpty()) {
            // The display name falls back on the model name, then on "TV".
            appareil.nom = appareil.modele != null ? appareil.modele : "TV";
        }
        // Services are searched across the whole tree, embedded devices included; the first
        // AVTransport and the first RenderingControl of any version are kept.
        NodeList services = racine.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = texte(service, "serviceType");
            String control = texte(service, "controlURL");
            if (type == null || control == null) continue;
            String controlUrl = new URL(base, control).toString();
            if (type.startsWith("urn:schemas-upnp-org:service:AVTransport:") && appareil.avTransportUrl == null) {
                appareil.avTransportUrl = controlUrl;
                appareil.avTransportType = type;
            } else if (type.startsWith("urn:schemas-upnp-org:service:RenderingControl:") && appareil.renduUrl == null) {
                appareil.renduUrl = controlUrl;
                appareil.renduType = type;
            }
        }
        return appareil;
    }

    /**
     * Reads one line a byte at a time up to LF, so no body byte is consumed, and drops every CR.
     * ISO-8859-1 maps each byte to one char. Returns null only at end of stream with nothing read,
     * returns a last line that has no LF, and throws past 16384 bytes.
     */
    static String ligne(InputStream flux) throws IOException {
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        int octet;
        while ((octet = flux.read()) != -1 && octet != '\n') {
            if (octet != '\r') tampon.write(octet);
            if (tampon.size() > 16384) throw new IOException("ligne trop longue");
        }
        if (octet == -1 && tampon.size() == 0) return null;
        return tampon.toString("ISO-8859-1");
    }

    /**
     * Reads header lines until a blank line or end of stream, at most 101 of them, keyed by
     * lowercase name; a later duplicate name overwrites the earlier value.
     */
    static Map<String, String> entetes(InputStream flux) throws IOException {
        Map<String, String> resultat = new LinkedHashMap<>();
        for (int i = 0; i <= 100; i++) {
            String ligne = ligne(flux);
            if (ligne == null || ligne.isEmpty()) break;
            int separateur = ligne.indexOf(':');
            if (separateur > 0) {
                resultat.put(ligne.substring(0, separateur).trim().toLowerCase(Locale.ROOT),
                        ligne.substring(separateur + 1).trim());
            }
        }
        return resultat;
    }

    /**
     * code is 0 when the status line has no second word.
     */
    static final class Reponse {
        int code;
        String corps;
    }

    /**
     * Minimal HTTP/1.1 client over a raw socket for http URLs only, with port 80 by default. It
     * sends the verb, the path, any extra headers and a UTF-8 body, then returns the status code
     * and the body decoded as UTF-8.
     */
    static Reponse http(String verbe, String adresse, Map<String, String> supplementaires, String corps) throws IOException {
        URL url = new URL(adresse);
        if (!"http".equalsIgnoreCase(url.getProtocol())) throw new IOException("Adresse locale attendue");
        int port = url.getPort() > 0 ? url.getPort() : 80;
        // getFile keeps the query string, so "/ctl?x=1" is sent as written.
        String cible = url.getFile();
        if (cible == null || cible.isEmpty()) cible = "/";
        byte[] donnees = corps != null ? corps.getBytes(StandardCharsets.UTF_8) : new byte[0];
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), 4000);
            // The connection attempt may take 4 s, and each read may wait 8 s.
            socket.setSoTimeout(8000);
            StringBuilder entetes = new StringBuilder()
                    .append(verbe).append(' ').append(cible).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getHost()).append(':').append(port).append("\r\n")
                    .append("Connection: close\r\nUser-Agent: Android UPnP/1.1 Chay/1.0\r\n");
            if (supplementaires != null) {
                for (Map.Entry<String, String> entete : supplementaires.entrySet()) {
                    entetes.append(entete.getKey()).append(": ").append(entete.getValue()).append("\r\n");
                }
            }
            // Content-Length is sent whenever a body string is given, as 0 for an empty one.
            if (corps != null) entetes.append("Content-Length: ").append(donnees.length).append("\r\n");
            entetes.append("\r\n");
            OutputStream sortie = socket.getOutputStream();
            sortie.write(entetes.toString().getBytes(StandardCharsets.UTF_8));
            sortie.write(donnees);
            sortie.flush();
            InputStream flux = new BufferedInputStream(socket.getInputStream());
            String statut = ligne(flux);
            if (statut == null) throw new IOException("Pas de réponse de la TV");
            String[] morceaux = statut.split(" ");
            Reponse reponse = new Reponse();
            // The code is the second word: "HTTP/1.1 500 Internal Server Error" gives 500, and a
            // non-numeric word throws NumberFormatException.
            reponse.code = morceaux.length > 1 ? Integer.parseInt(morceaux[1].trim()) : 0;
            Map<String, String> recues = entetes(flux);
            ByteArrayOutputStream recu = new ByteArrayOutputStream();
            String codage = recues.get("transfer-encoding");
            if (codage != null && codage.toLowerCase(Locale.ROOT).contains("chunked")) {
                byte[] bloc = new byte[8192];
                while (true) {
                    // Each chunk starts with a hex size line with extensions after ';' removed, so
                    // "1a;x=y" means 26 bytes. A size of 0 ends the body, and trailers are not
                    // read.
                    String tailleLigne = ligne(flux);
                    if (tailleLigne == null) break;
                    int ex = tailleLigne.indexOf(';');
                    if (ex >= 0) tailleLigne = tailleLigne.substring(0, ex);
                    int taille = Integer.parseInt(tailleLigne.trim(), 16);
                    if (taille <= 0) break;
                    int reste = taille;
                    while (reste > 0) {
                        int n = flux.read(bloc, 0, Math.min(bloc.length, reste));
                        if (n < 0) break;
                        recu.write(bloc, 0, n);
                        reste -= n;
                        // The body stops growing past 2,000,000 bytes.
                        if (recu.size() > 2_000_000) break;
                    }
                    // A partly read chunk, from end of stream or the size cap, ends reading.
                    if (reste > 0) break;
                    // Consumes the CRLF that follows each chunk's data.
                    ligne(flux);
                }
            } else {
                // Without Content-Length, the loop reads until end of stream, relying on the
                // Connection: close header that was sent.
                long aLire = recues.get("content-length") != null ? Long.parseLong(recues.get("content-length").trim()) : Long.MAX_VALUE;
                byte[] bloc = new byte[8192];
                while (aLire > 0) {
                    // Math.min keeps the count at most 8192, so the int cast cannot overflow.
                    int n = flux.read(bloc, 0, (int) Math.min(bloc.length, aLire));
                    if (n == -1) break;
                    recu.write(bloc, 0, n);
                    aLire -= n;
                    if (recu.size() > 2_000_000) break;
                }
            }
            reponse.corps = recu.toString("UTF-8");
            return reponse;
        }
    }

    /**
     * Escapes the five XML special characters, & first so the entities added after it are not
     * escaped again; null gives "".
     */
    static String esc(String texte) {
        if (texte == null) return "";
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Returns the inner text of the first element named balise with any or no namespace prefix,
     * unescaped and trimmed, or null. "<u:RelTime>0:01:05</u:RelTime>" gives "0:01:05". balise is
     * placed in the pattern as regex text.
     */
    static String extraire(String xml, String balise) {
        if (xml == null) return null;
        Matcher masque = Pattern.compile(
                        "<(?:[\\w-]+:)?" + balise + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + balise + ">", Pattern.DOTALL)
                .matcher(xml);
        if (!masque.find()) return null;
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return masque.group(1)
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&").trim();
    }

    /**
     * Wraps the action and its already escaped arguments in a SOAP envelope with service as the u:
     * namespace, posts it with SOAPACTION "service#action", and returns the raw body. Any non-200
     * status throws, quoting errorDescription from the fault when there is one.
     */
    static String soap(String controlUrl, String service, String action, String arguments) throws IOException {
        String enveloppe = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> entetes = new LinkedHashMap<>();
        entetes.put("Content-Type", "text/xml; charset=\"utf-8\"");
        entetes.put("SOAPACTION", "\"" + service + "#" + action + "\"");
        Reponse reponse = http("POST", controlUrl, entetes, enveloppe);
        if (reponse.code != 200) {
            String erreur = extraire(reponse.corps, "errorDescription");
            throw new IOException("La TV a refusé « " + action + " »"
                    + (erreur != null ? " : " + erreur : " (HTTP " + reponse.code + ")"));
        }
        return reponse.corps;
    }

    /**
     * Every AVTransport action gets InstanceID 0 ahead of its own arguments.
     */
    private static String avt(Appareil appareil, String action, String arguments) throws IOException {
        return soap(appareil.avTransportUrl, appareil.avTransportType, action,
                "<InstanceID>0</InstanceID>" + arguments);
    }

    /**
     * Sets the URI to play without starting it, so jouer must follow. The DIDL-Lite text escapes
     * its own values, then is escaped again as a whole to travel as text in CurrentURIMetaData, so
     * an & in the URL becomes &amp;amp; in the envelope.
     */
    static void charger(Appareil appareil, String url, String titre, String mime, boolean video, boolean live)
            throws IOException {
        // DLNA.ORG_OP=01 annonce l'accès par plages d'octets, sauf en direct.
        String op = live ? "DLNA.ORG_OP=00" : "DLNA.ORG_OP=01";
        String flags = "DLNA.ORG_FLAGS=01700000000000000000000000000000";
        // video takes precedence over live when choosing the item class.
        String classe = video ? "object.item.videoItem"
                : (live ? "object.item.audioItem.audioBroadcast" : "object.item.audioItem.musicTrack");
        String metadonnees = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"chay\" parentID=\"0\" restricted=\"1\"><dc:title>" + esc(titre) + "</dc:title>"
                + "<upnp:class>" + classe + "</upnp:class><res protocolInfo=\"http-get:*:" + esc(mime) + ":"
                + op + ";DLNA.ORG_CI=0;" + flags + "\">" + esc(url) + "</res></item></DIDL-Lite>";
        avt(appareil, "SetAVTransportURI", "<CurrentURI>" + esc(url) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + esc(metadonnees) + "</CurrentURIMetaData>");
    }

    /**
     * Speed 1 requests normal playback rate.
     */
    static void jouer(Appareil appareil) throws IOException { avt(appareil, "Play", "<Speed>1</Speed>"); }

    static void pause(Appareil appareil) throws IOException { avt(appareil, "Pause", ""); }

    static void stop(Appareil appareil) throws IOException { avt(appareil, "Stop", ""); }

    /**
     * Negative values clamp to 0, and the REL_TIME target is H:MM:SS, so 3725 s gives 1:02:05.
     */
    static void aller(Appareil appareil, long secondes) throws IOException {
        long position = Math.max(0, secondes);
        String cible = String.format(Locale.ROOT, "%d:%02d:%02d",
                position / 3600, (position % 3600) / 60, position % 60);
        avt(appareil, "Seek", "<Unit>REL_TIME</Unit><Target>" + cible + "</Target>");
    }

    /**
     * Folds colon-separated parts base 60 and truncates, so "0:01:05.500" gives 0, then 1, then
     * 65.5, then 65. Null, empty, NOT_IMPLEMENTED or unparsable input gives -1.
     */
    static long secondes(String valeur) {
        if (valeur == null || valeur.isEmpty() || valeur.startsWith("NOT_IMPLEMENTED")) return -1;
        try {
            double resultat = 0;
            for (String morceau : valeur.split(":")) resultat = resultat * 60 + Double.parseDouble(morceau.trim());
            return (long) resultat;
        } catch (Exception erreur) {
            return -1;
        }
    }

    /**
     * Returns {elapsed, duration} in seconds, each -1 when missing or unreadable.
     */
    static long[] position(Appareil appareil) throws IOException {
        String reponse = avt(appareil, "GetPositionInfo", "");
        return new long[]{secondes(extraire(reponse, "RelTime")), secondes(extraire(reponse, "TrackDuration"))};
    }

    /**
     * An absent CurrentTransportState tag gives "" rather than null.
     */
    static String etat(Appareil appareil) throws IOException {
        String reponse = avt(appareil, "GetTransportInfo", "");
        String valeur = extraire(reponse, "CurrentTransportState");
        return valeur != null ? valeur : "";
    }

    /**
     * Returns -1 without RenderingControl or on any failure, including a missing CurrentVolume
     * tag, since parsing null throws.
     */
    static int volume(Appareil appareil) {
        if (appareil.renduUrl == null) return -1;
        try {
            String reponse = soap(appareil.renduUrl, appareil.renduType, "GetVolume",
                    "<InstanceID>0</InstanceID><Channel>Master</Channel>");
            return Integer.parseInt(extraire(reponse, "CurrentVolume"));
        } catch (Exception erreur) {
            return -1;
        }
    }

    /**
     * Clamps to 0..100 and returns the value sent, so 130 sends and returns 100.
     */
    static int definirVolume(Appareil appareil, int valeur) throws IOException {
        if (appareil.renduUrl == null) throw new IOException("Cette TV ne permet pas de régler le volume à distance.");
        int volume = Math.max(0, Math.min(100, valeur));
        soap(appareil.renduUrl, appareil.renduType, "SetVolume",
                "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
        return volume;
    }

    static String deviner(String url, boolean video) {
        String minuscule = url.toLowerCase(Locale.ROOT);
        int requete = minuscule.indexOf('?');
        if (requete >= 0) minuscule = minuscule.substring(0, requete);
        if (minuscule.endsWith(".webm")) return "video/webm";
        if (minuscule.endsWith(".mov")) return "video/quicktime";
        if (minuscule.endsWith(".mkv")) return "video/x-matroska";
        if (minuscule.endsWith(".mp3")) return "audio/mpeg";
        if (minuscule.endsWith(".m4a")) return "audio/mp4";
        if (minuscule.endsWith(".aac")) return "audio/mp4";
        if (minuscule.endsWith(".ogg") || minuscule.endsWith(".oga")) return "audio/ogg";
        if (minuscule.endsWith(".wav")) return "audio/wav";
        if (minuscule.endsWith(".flac")) return "audio/flac";
        return video ? "video/mp4" : "audio/mpeg";
    }

    /**
     * Keeps the server's Content-Type only when it is audio/ or video/ and not an mpegurl
     * playlist. Otherwise, or on any error, it falls back on deviner.
     */
    static String typeDistant(String url, boolean video, boolean live) {
        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL(url).openConnection();
            connexion.setInstanceFollowRedirects(true);
            connexion.setConnectTimeout(8000);
            connexion.setReadTimeout(8000);
            // The two-byte Range keeps non-live probes from downloading the whole file; live
            // requests carry no Range.
            if (!live) connexion.setRequestProperty("Range", "bytes=0-1");
            connexion.setRequestProperty("User-Agent", "Chay-TV/1.0");
            // Forces the request so the content type is available; the status itself is not
            // checked.
            connexion.getResponseCode();
            String type = connexion.getContentType();
            if (type != null) {
                int separateur = type.indexOf(';');
                // Parameters are cut off, so "Video/MP4; codecs=x" gives "video/mp4".
                String nettoye = (separateur >= 0 ? type.substring(0, separateur) : type)
                        .trim().toLowerCase(Locale.ROOT);
                if ((nettoye.startsWith("video/") || nettoye.startsWith("audio/")) && !nettoye.contains("mpegurl")) {
                    return nettoye;
                }
            }
        } catch (Exception erreur) {
            // En cas d'échec, repli sur l'extension de l'URL.
        } finally {
            if (connexion != null) connexion.disconnect();
        }
        return deviner(url, video);
    }
}

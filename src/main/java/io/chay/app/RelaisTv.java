/*
 * Runs a small HTTP relay that lets a TV on the local network play a remote media URL through this
 * device. publier stores the source under a random token and adresse builds the local URL that
 * carries it. demarrer binds the shared instance to a free port and starts an accept thread, and
 * each connection is answered by servir, which opens the source, forwards any Range header,
 * rewrites the status and headers, and copies the body. Both maps are cleared on every publish and
 * on stop, so only the most recent token resolves.
 */
package io.chay.app;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relais HTTP local (un pour l'application entière). La TV lit une URL du réseau
 * local ; le relais récupère le média distant et le lui retransmet, en faisant
 * suivre l'en-tête Range pour permettre les avances-retours. Ne sert que le
 * dernier média publié, sous un jeton aléatoire.
 */
final class RelaisTv {
    /**
     * Shared by the static start and stop methods; both are synchronized on the class so the field
     * is never replaced halfway.
     */
    private static RelaisTv instance;
    private ServerSocket serveur;
    /**
     * Token to source URL; concurrent because client threads read it while publier clears and
     * refills it.
     */
    private final Map<String, String> sources = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    /**
     * A closed or missing socket causes a fresh relay, so calling this again after arreter
     * restarts the relay on a new port.
     */
    static synchronized RelaisTv demarrer() throws IOException {
        if (instance == null || instance.serveur == null || instance.serveur.isClosed()) {
            RelaisTv r = new RelaisTv();
            // Port 0 asks the system for any free port, so the real port is only known from
            // getLocalPort.
            r.serveur = new ServerSocket(0);
            Thread t = new Thread(() -> r.accepter(), "chay-tv-relais");
            // Daemon, so the accept loop never keeps the process alive by itself.
            t.setDaemon(true);
            t.start();
            instance = r;
        }
        return instance;
    }

    static synchronized void arreter() {
        RelaisTv r = instance;
        if (r == null) return;
        // Closing the socket makes the blocked accept throw, which ends the accept thread.
        try { r.serveur.close(); } catch (IOException ignore) {}
        instance.sources.clear();
        instance.types.clear();
        instance = null;
    }

    String publier(String mediaUrl, String type) {
        // Clearing first makes earlier tokens answer 404, so one relay serves only the newest
        // media.
        sources.clear();
        types.clear();
        // A UUID without dashes leaves 32 hex characters, none of them a dot, which servir relies
        // on when stripping the extension.
        String jeton = UUID.randomUUID().toString().replace("-", "");
        sources.put(jeton, mediaUrl);
        if (type != null) types.put(jeton, type);
        return jeton;
    }

    String adresse(String hoteLocal, String jeton, String type) {
        String ext = "";
        // extension à partir du type pour les appareils de sortie qui lisent par extension de fichier
        if (type != null) {
            if (type.startsWith("video/mp4")) ext = ".mp4";
            else if (type.startsWith("video/webm")) ext = ".webm";
            else if (type.startsWith("audio/mpeg")) ext = ".mp3";
            else if (type.startsWith("audio/mp4")) ext = ".m4a";
            else if (type.startsWith("audio/aac")) ext = ".aac";
        }
        return "http://" + hoteLocal + ":" + serveur.getLocalPort() + "/m/" + jeton + ext;
    }

    /** IP du réseau local du téléphone pour que la TV l'atteigne ; wlan/eth en priorité. */
    static String ipLocale() {
        // The setting "chay.relais.ip", when given, is the address handed to the TV.
        String reglage = System.getProperty("chay.relais.ip");
        // Without the setting, the first site-local IPv4 address on an up, non-loopback wlan or
        // eth interface wins; otherwise the first such address on any interface, or null if none
        // is found or enumeration fails.
        if (reglage != null) return reglage;
        String repli = null;
        try {
            for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress()) {
                        String nom = ni.getName() == null ? "" : ni.getName();
                        if (nom.startsWith("wlan") || nom.startsWith("eth")) return a.getHostAddress();
                        if (repli == null) repli = a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {}
        return repli;
    }

    private void accepter() {
        while (serveur != null && !serveur.isClosed()) {
            final Socket s;
            // Failure here means the socket was closed, so the loop simply stops.
            try { s = serveur.accept(); } catch (IOException e) { return; }
            Thread h = new Thread(() -> servir(s), "chay-tv-relais-client");
            h.setDaemon(true);
            h.start();
        }
    }

    private static void ecrire(OutputStream out, String s) throws IOException {
        // ISO-8859-1 writes one byte per character, as the header text needs.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void servir(Socket s) {
        HttpURLConnection c = null;
        try (Socket sock = s) {
            // A TV that stops reading or sending for 60 seconds releases this thread.
            sock.setSoTimeout(60000);
            InputStream entree = new BufferedInputStream(sock.getInputStream());
            String requete = DlnaTv.ligne(entree);
            if (requete == null) return;
            String[] p = requete.split(" ");
            Map<String, String> hdr = DlnaTv.entetes(entree);
            OutputStream out = sock.getOutputStream();
            String meth = p.length > 0 ? p[0] : "", chemin = p.length > 1 ? p[1] : "";
            // "/m/abc.mp4" becomes "abc.mp4", then the dot cut leaves the token "abc".
            String jeton = chemin.startsWith("/m/") ? chemin.substring(3) : "";
            int pt = jeton.indexOf('.');
            if (pt >= 0) jeton = jeton.substring(0, pt);
            String source = sources.get(jeton);
            // Unknown tokens and methods other than GET and HEAD get an empty 404.
            if (source == null || !("GET".equals(meth) || "HEAD".equals(meth))) {
                ecrire(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return;
            }
            c = (HttpURLConnection) new URL(source).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "Chay-TV/1.0");
            String rng = hdr.get("range");
            if (rng != null) c.setRequestProperty("Range", rng);      // l'avance-retour est transmise à la source
            if ("HEAD".equals(meth)) c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            String type = types.get(jeton);
            // A type given at publish time overrides the source's own Content-Type.
            if (type == null) type = c.getContentType() != null ? c.getContentType() : "application/octet-stream";
            String len = c.getHeaderField("Content-Length");
            String crange = c.getHeaderField("Content-Range");
            String ar = c.getHeaderField("Accept-Ranges");
            // 206 stays 206, any other 2xx becomes 200, and e.g. 404 is sent as "404 Erreur".
            StringBuilder r = new StringBuilder("HTTP/1.1 ")
                .append(code == 206 ? "206 Partial Content" : (code >= 200 && code < 300 ? "200 OK" : (code + " Erreur")))
                .append("\r\nContent-Type: ").append(type).append("\r\n");
            if (len != null) r.append("Content-Length: ").append(len).append("\r\n");
            if (crange != null) r.append("Content-Range: ").append(crange).append("\r\n");
            // Seeking is advertised when the length is known or the source itself accepts byte
            // ranges.
            if (len != null || (ar != null && ar.contains("bytes"))) r.append("Accept-Ranges: bytes\r\n");
            // DLNA : accès par plage d'octets annoncé (OP=01) seulement si la longueur est connue
            r.append("transferMode.dlna.org: Streaming\r\ncontentFeatures.dlna.org: DLNA.ORG_OP=")
                .append(len != null ? "01" : "00")
                .append(";DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n")
              .append("Connection: close\r\n\r\n");
            ecrire(out, r.toString());
            // A body is copied only for GET and status below 400, in 64 KiB chunks until the
            // source ends.
            if (!"HEAD".equals(meth) && code < 400) {
                try (InputStream src = c.getInputStream()) {
                    byte[] tampon = new byte[65536];
                    int lu;
                    while ((lu = src.read(tampon)) != -1) out.write(tampon, 0, lu);
                    out.flush();
                }
            }
        } catch (IOException ignore) {
        } finally {
            // libère la connexion distante
            if (c != null) c.disconnect();
        }
    }
}

/*
 * Answers every search from the bundled catalogue alone. handle sorts each request by its shape,
 * match filters the songs, and html or json writes the hit list. serveSong returns tones that wav
 * generates, so no song is a real recording. start must run before any request, because it loads
 * the catalogue and binds an ephemeral loopback port that every song link embeds.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Loopback stand-in for the app's two search backends (HTML page search and JSON search) and the
 * source switch that picks between them. Requests reach it through http.proxyHost/http.proxyPort and
 * are told apart by shape: "/songs/..." serves song bytes, a query string is the JSON search, a
 * path ending in "/" is the page search, anything else is the source switch ({"src": N}; 1 picks the
 * page backend). The query string is checked first since only the JSON search address carries one.
 * Songs come from the classpath resource /catalogue.tsv (title TAB author TAB duration).
 */
public class SearchBackend {
    /**
     * Only the constructor sets this, so the source switch gives the same value for as long as the
     * server runs.
     */
    private volatile int src;
    private final List<String[]> songs = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public SearchBackend(int src) { this.src = src; }
    public int port() { return server == null ? -1 : server.getAddress().getPort(); }

    public int start() throws IOException {
        InputStream in = SearchBackend.class.getResourceAsStream("/catalogue.tsv");
        if (in == null) throw new FileNotFoundException("classpath resource /catalogue.tsv");
        songs.clear();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length >= 3) songs.add(new String[] {f[0].trim(), f[1].trim(), f[2].trim()});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "search-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath(), host = uri.getHost();
            if (path.startsWith("/songs/") && (host == null || host.equals("127.0.0.1"))) {
                serveSong(ex, path.substring("/songs/".length()));
            } else if (uri.getRawQuery() != null) {
                String q = uri.getRawQuery();
                // Only the value of the last query parameter is searched, and the earlier
                // parameters and the parameter name are ignored. For example, "a=x&q=rock+song"
                // becomes "q=rock+song", then "rock+song", which decodes to "rock song".
                String last = q.substring(q.lastIndexOf('&') + 1);
                send(ex, 200, "application/json; charset=utf-8", json(match(decode(last.substring(last.indexOf('=') + 1)))));
            } else if (path.endsWith("/") && path.length() > 1) {
                String p = path.substring(0, path.length() - 1);
                send(ex, 200, "text/html; charset=utf-8", html(match(decode(p.substring(p.lastIndexOf('/') + 1)))));
            } else {
                send(ex, 200, "application/json; charset=utf-8", ("{\"src\": " + src + "}").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) { // "+" becomes a space; a stray "%" keeps the raw text
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s.replace('+', ' '); }
    }

    /** Indexes of songs whose title or author holds every query word, ignoring case. */
    private List<Integer> match(String query) {
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            String text = (songs.get(i)[0] + " " + songs.get(i)[1]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(w);
            if (all) hits.add(i);
        }
        return hits;
    }

    private String songUrl(int i, String ext) { return "http://127.0.0.1:" + port() + "/songs/" + i + "." + ext; }

    private byte[] html(List<Integer> hits) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Search</title></head><body><div id=\"xbody\"><ul>\n");
        for (int i : hits) {
            String[] s = songs.get(i);
            String url = esc(songUrl(i, "wav"));
            b.append("<li class=\"cplayer-sound-item\" data-download-url=\"").append(url).append("\">")
             .append("<em class=\"cplayer-data-sound-time\">").append(esc(s[2])).append("</em>")
             .append("<a href=\"").append(url).append("\"><b class=\"cplayer-data-sound-title\">").append(esc(s[0]))
             .append("</b> - <i class=\"cplayer-data-sound-author\">").append(esc(s[1])).append("</i></a></li>\n");
        }
        return b.append("</ul></div></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) { // HTML text and attribute escaping
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private byte[] json(List<Integer> hits) {
        StringBuilder b = new StringBuilder("[");
        for (int i : hits) {
            String[] s = songs.get(i);
            String info = "\"file_format_info\": {\"ps\": " + quote(s[2]) + "}}";
            b.append(b.length() > 1 ? ",\n" : "\n").append("{\"upload_name\": ").append(quote(s[0]))
             .append(", \"user_name\": ").append(quote(s[1])).append(", \"files\": [")
             .append("{\"download_url\": ").append(quote(songUrl(i, "wav"))).append(", ").append(info).append(", ")
             .append("{\"download_url\": ").append(quote(songUrl(i, "zip"))).append(", ").append(info).append("]}");
        }
        return b.append("\n]\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private void serveSong(HttpExchange ex, String name) throws IOException {
        int dot = name.lastIndexOf('.'), i = -1;
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        try { i = Integer.parseInt(name.substring(0, Math.max(dot, 0))); } catch (NumberFormatException ignored) { }
        if (i < 0 || i >= songs.size() || !(ext.equals("wav") || ext.equals("zip"))) {
            send(ex, 404, "text/plain", "no such song\n".getBytes(StandardCharsets.UTF_8));
        } else if (ext.equals("wav")) {
            send(ex, 200, "audio/wav", wav(i));
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(i + ".wav"));
                zip.write(wav(i));
            }
            send(ex, 200, "application/zip", bytes.toByteArray());
        }
    }

    /** About one second of 8 kHz mono 8-bit PCM sine; entry i sounds i semitones above A4. */
    static byte[] wav(int i) {
        int rate = 8000, n = rate;
        double freq = 440 * Math.pow(2, i / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(n);
        for (int k = 0; k < n; k++) b.put((byte) Math.round(128 + 80 * Math.sin(2 * Math.PI * freq * k / rate)));
        return b.array();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}

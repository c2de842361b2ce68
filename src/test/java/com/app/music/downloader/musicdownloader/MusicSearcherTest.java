/*
 * Tests MusicSearcher against a local HTTP server that the JVM uses as its HTTP proxy, so requests
 * to any host end up in answer. Each search first fetches a source switch answering {"src":N},
 * which picks the backend: 2 parses a JSON array and 1 parses an HTML page. The test then checks
 * the songs, or the exception class name, that the callback hands back. The bodies and status are
 * set on the test thread and read on the server's threads, hence volatile. stopServer restores the
 * proxy settings after each test.
 */
package com.app.music.downloader.musicdownloader;

import static org.junit.Assert.*;

import com.app.music.downloader.musicdownloader.callback.SourceCallback;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MusicSearcherTest {
    private HttpServer server;
    private String oldHost, oldPort;
    private volatile String switchBody, searchBody, searchUri;
    private volatile int searchStatus = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port; the real port is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // The previous proxy values are saved so restore can put them back, or clear those that
        // were unset.
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    /** A query string or a path ending in "/" is a search; anything else is the source switch. */
    private void answer(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        boolean search = uri.getRawQuery() != null || uri.getRawPath().endsWith("/");
        // The last search URI is kept so tests can check how the query was encoded.
        if (search) searchUri = uri.toString();
        byte[] body = (search ? searchBody : switchBody).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // For this server a length of 0 means a chunked body and -1 means no body, so an empty
        // answer must send -1.
        ex.sendResponseHeaders(search ? searchStatus : 200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The songs as "title|author|duration|url", or the error text. */
    private Object search(int src, String body) {
        switchBody = "{\"src\":" + src + "}";
        // Single quotes in the test bodies become double quotes, so the JSON can be written inline
        // in Java strings.
        searchBody = body.replace('\'', '"');
        final AtomicReference<Object> out = new AtomicReference<>();
        // The query "a b" contains a space, which lets the URI checks see how it is encoded
        // ("a+b").
        MusicSearcher.search(RuntimeEnvironment.getApplication(), "a b", new MusicSearcher.Callback() {
            @Override
            public void onError(String error) {
                out.set(error);
            }

            @Override
            public void onResult(List<MediaFile> files) {
                List<String> songs = new ArrayList<>();
                for (MediaFile f : files) {
                    songs.add(f.getTitle() + "|" + f.getAuthor() + "|" + f.getDuration() + "|" + f.getUrl());
                }
                out.set(songs);
            }
        });
        // idleUntil keeps running queued work until one callback has stored its answer. If none
        // comes, the test fails with "no answer".
        assertTrue("no answer", AppStart.idleUntil(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void jsonBackendTurnsEachNonZipFileIntoASong() {
        // Each file of each upload becomes one song: upload_name is the title, user_name the
        // author, file_format_info.ps the duration. For Rain, the mp3 keeps 3:05, the zip is
        // dropped, the ogg gets an empty duration because it has no file_format_info, and the file
        // with an empty URL is dropped. Snow's single mp3 follows.
        Object songs = search(2, "[{'upload_name':'Rain','user_name':'ann','files':["
                + "{'download_url':'http://f.test/rain.mp3','file_format_info':{'ps':'3:05'}},"
                + "{'download_url':'http://f.test/rain.zip','file_format_info':{'ps':'9:00'}},"
                + "{'download_url':'http://f.test/rain.ogg'},{'download_url':''}]},"
                + "{'upload_name':'Snow','user_name':'bob','files':["
                + "{'download_url':'http://f.test/snow.mp3','file_format_info':{'ps':'1:00'}}]}]");
        assertEquals(Arrays.asList("Rain|ann|3:05|http://f.test/rain.mp3", "Rain|ann||http://f.test/rain.ogg",
                "Snow|bob|1:00|http://f.test/snow.mp3"), songs);
        // The JSON backend sends the query in the query string, with the space encoded as "+".
        assertTrue(searchUri, searchUri.endsWith("a+b"));
    }

    @Test
    public void jsonBackendReportsEmptyMalformedAndFailedAnswers() {
        // An empty body gives an empty list, not an error. A truncated array gives the
        // JSONException class name, and a 500 gives IOException's name.
        assertEquals(Collections.emptyList(), search(2, ""));
        assertEquals("org.json.JSONException", search(2, "[{"));
        searchStatus = 500;
        assertEquals("java.io.IOException", search(2, "[]"));
    }

    @Test
    public void pageBackendReadsSongItemsInsideXbody() {
        // The URL in the template has spaces around it, and the expected results show it trimmed.
        String item = "<li class='cplayer-sound-item' data-download-url=' %s '><a href='#'>"
                + "<b class='cplayer-data-sound-title'>%s</b><i class='cplayer-data-sound-author'>%s</i></a>"
                + "<em class='cplayer-data-sound-time'>%s</em></li>";
        // Solo has no author or time, so those fields come back empty. The Ad item sits outside
        // div#xbody and is left out.
        String page = "<html><body><div id='xbody'><ul>"
                + "<li class='cplayer-sound-item' data-download-url='http://p.test/solo.mp3'><a href='#'>"
                + "<b class='cplayer-data-sound-title'>Solo</b></a></li>"
                + String.format(item, "http://p.test/one.mp3", "One", "Ann", "3:05")
                + String.format(item, "http://p.test/two.mp3", "Two", "Bob", "4:10")
                + "</ul></div><ul>" + String.format(item, "http://p.test/ad.mp3", "Ad", "X", "0:10")
                + "</ul></body></html>";
        assertEquals(Arrays.asList("Solo|||http://p.test/solo.mp3", "One|Ann|3:05|http://p.test/one.mp3",
                "Two|Bob|4:10|http://p.test/two.mp3"),
                search(1, page));
        // The page backend puts the query in the path with a trailing slash, which answer treats
        // as a search.
        assertTrue(searchUri, searchUri.endsWith("/a+b/"));
        searchStatus = 500;
        // A 500 on the page reports jsoup's HttpStatusException class name.
        assertEquals("org.jsoup.HttpStatusException", search(1, page));
    }

    @Test
    public void sourceCallbackReducesAnswerToSrc() {
        final List<Integer> got = new ArrayList<>();
        SourceCallback callback = new SourceCallback() {
            @Override
            public void onSourceLoaded(int src) {
                got.add(src);
            }
        };
        callback.onSuccess("{\"src\":1}");
        callback.onSuccess("{\"other\":5}");
        callback.onSuccess("not json");
        callback.onError(new IOException("down"));
        callback.onSuccess("");
        callback.onSuccess(null);
        assertEquals(Arrays.asList(1, 0, 0, 0), got);
    }
}

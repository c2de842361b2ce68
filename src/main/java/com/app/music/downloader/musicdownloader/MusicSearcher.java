/*
 * Runs a music search against one of two remote backends and hands the caller a list of MediaFile
 * entries. A search first loads a source value; 1 sends the query to an HTML results page scraped
 * with Jsoup, any other value to a JSON query service. Both paths encode the query the same way,
 * append it to a Base64-stored base address, and map each result to a MediaFile with title,
 * author, duration and download URL. Results and failures both come back through the Callback
 * interface, failures as the exception's class name.
 */
package com.app.music.downloader.musicdownloader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.callback.SourceCallback;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.b.a.a.c;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MusicSearcher {

    /**
     * Decodes Base64 text to a UTF-8 string; returns an empty string only if the platform lacks
     * UTF-8, and Base64.decode throws IllegalArgumentException on malformed input.
     */
    private static String decodeBase64(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Passes the decoded address to the client together with a wrapper callback that logs the
     * received value and forwards it unchanged to the caller's callback.
     */
    public static void fetchSource(Context context, final SourceCallback callback) {
        com.b.a.a.a client = new com.b.a.a.a();
        client.a(10000);

        String url = decodeBase64("aHR0cDovL2dwYXBpLnJ1c2hlcmZpc2guY29tOjgwOTAvcGx0Zm1fY2Zn");
        client.a(url, new SourceCallback() {
            @Override
            public void onSourceLoaded(int rep) {
                super.onSourceLoaded(rep);
                LogUtil.e(rep+"");
                callback.onSourceLoaded(rep);
            }
        });
    }

    public static void search(Context context, final String query, final Callback callback) {
        // The source value decides which backend handles the query
        fetchSource(context, new SourceCallback() {
            @Override
            public void onSourceLoaded(int rep) {
                super.onSourceLoaded(rep);
                // Example: a loaded value of 1 scrapes the HTML page; 0, 2 or any other value uses
                // the JSON service.
                if (rep == 1) {
                    searchWebSource(query, callback);
                } else {
                    searchJsonSource(query, callback);
                }
            }
        });
    }


    private static void searchJsonSource(String query, Callback callback) {
        // Spaces become "+"; every other reserved character is percent-encoded.
        String normalizedQuery = Uri.encode(query).replace("%20", "+");
        // Example: the query "rock & roll" becomes "rock+%26+roll", which is appended directly to
        // the end of the decoded base address.
        loadJsonResults(decodeBase64("aHR0cDovL2NjbWl4dGVyLm9yZy9hcGkvcXVlcnk/Zj1qcyZsaW1pdD01MCZsaWM9Ynkmc29ydD1zY29yZSZzPQ==") + normalizedQuery, callback);
    }

    private static void loadJsonResults(String url, final Callback callback) {
        LogUtil.e(url);
        com.b.a.a.a client = new com.b.a.a.a();
        client.a(url, new c() {
            // This override reports only the error's class name, with no message, to the caller's
            // onError.
            @Override
            public void a(int statusCode, Throwable error, String response) {
                super.a(statusCode, error, response);
                callback.onError(error.getClass().getName());
            }

            @Override
            public void a(String response) {
                // The response must be a JSON array of uploads; each upload's title and author
                // apply to every one of its files, so an upload with three playable files yields
                // three entries with the same title.
                List<MediaFile> results = new ArrayList<>();

                if (!TextUtils.isEmpty(response)) {
                    LogUtil.e(response);

                    try {
                        JSONArray responseArray = new JSONArray(response);
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject object = responseArray.getJSONObject(i);
                            // getString and getJSONArray throw when a key is missing, which
                            // abandons the whole response and reports JSONException instead of a
                            // partial list; the optional file fields fall back to empty strings.
                            String title = object.getString("upload_name");
                            String author = object.getString("user_name");
                            JSONArray files = object.getJSONArray("files");
                            if (files != null && files.length() > 0) {
                                for (int j = 0; j < files.length(); j++) {
                                    JSONObject song = files.getJSONObject(j);
                                    JSONObject fileInfo = song.optJSONObject("file_format_info");
                                    String duration = "";
                                    if (fileInfo != null) {
                                        duration = fileInfo.optString("ps");
                                    }
                                    String songUrl = song.optString("download_url");
                                    // Files with no download URL, or with ".zip" anywhere in the
                                    // URL, are skipped.
                                    if(!TextUtils.isEmpty(songUrl) && !songUrl.contains(".zip")) {
                                        MediaFile file = new MediaFile();
                                        file.setAuthor(author);
                                        file.setDuration(duration);
                                        file.setTitle(title);
                                        file.setUrl(songUrl);
                                        results.add(file);
                                    }
                                }
                            }
                        }
                        callback.onResult(results);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e.getClass().getName());
                    }
                } else {
                    // An empty or null response is not an error: the caller gets an empty list.
                    callback.onResult(results);
                }
            }
        });
    }

    private static void searchWebSource(String query, Callback callback) {
        // Same query encoding as the JSON path, with a trailing slash after the query so it forms
        // its own path segment.
        String normalizedQuery = Uri.encode(query).replace("%20", "+");
        loadWebResults(decodeBase64("aHR0cDovL21wM3BuLm5ldC9zZWFyY2gvcy9mLw==") + normalizedQuery + "/", callback);
    }

    private static void loadWebResults(String webUrl, final Callback callback) {
        LogUtil.e(webUrl);
        List<MediaFile> results = new ArrayList<>();

        Document doc;
        // The four lists are read by the same index: entry i of each forms one song. Each song
        // item gives one entry to each list, empty where it lacks that element.
        List<String> urlList = new ArrayList<String>();
        List<String> titleList = new ArrayList<String>();
        List<String> authorList = new ArrayList<String>();
        List<String> timeList = new ArrayList<String>();

        // Jsoup.connect(...).get() fetches and parses the page synchronously on the calling
        // thread.
        try {
            // Connect to the website
            doc = Jsoup.connect(webUrl).get();
            // Song items are looked up only inside the element with id xbody; a page without it
            // gives an empty list, not an error.
            Elements body = doc.select("div#xbody");
            // Using Css3 Selector to get Elements
            Elements songItems = body.select("li.cplayer-sound-item");
            for (Element item : songItems) {
                String linkHref = item.attr("data-download-url");
                urlList.add(linkHref.trim());
            }
            for (Element item : songItems) {
                String time = item.select("em.cplayer-data-sound-time").text();
                timeList.add(time.trim());
            }
            for (Element item : songItems) {
                String linkText = item.select("a[href]").select("b.cplayer-data-sound-title").text();
                titleList.add(linkText.trim());
            }
            for (Element item : songItems) {
                String linkText = item.select("a[href]").select("i.cplayer-data-sound-author").text();
                authorList.add(linkText.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(callback!=null){
                callback.onError(e.getClass().getName());
            }
            return;
        }

        // Zips the parallel lists by index; all four hold one entry per song item, so their
        // indexes match.
        for (int i = 0; i < urlList.size(); i++) {
            MediaFile file = new MediaFile();
            file.setAuthor(authorList.get(i));
            file.setDuration(timeList.get(i));
            file.setTitle(titleList.get(i));
            file.setUrl(urlList.get(i));
            results.add(file);
        }

        if (callback != null) {
            callback.onResult(results);
        }
    }

    public interface Callback {
        void onError(String error);
        void onResult(List<MediaFile> files);
    }
}

/*
 * Stand-in for the video site's public JSON feeds that OnlineMediaFeedWrapper.getYoutubeVideos
 * reads. Serves, on 127.0.0.1, the videos a run adds, in the feed shape the wrapper parses:
 * /feeds/api/videos?q=WORDS lists the videos whose title or description holds the words, and
 * /feeds/api/videos?category=NAME those of that category. Start it with new VideoFeedServer();
 * address() gives the base to build feed addresses on; stop() ends it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedServer {

    private final HttpServer mServer;
    private final List<JSONObject> mVideos = new CopyOnWriteArrayList<>();
    private final List<String> mSearchable = new CopyOnWriteArrayList<>();
    private final List<String> mCategories = new CopyOnWriteArrayList<>();

    public VideoFeedServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/feeds/api/videos", this::serve);
        mServer.start();
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a video, published now, whose watch page and thumbnails this server names. */
    public void addVideo(String id, String title, String description, String category, int seconds, String uploader)
            throws JSONException {
        SimpleDateFormat published = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        published.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray thumbnails = new JSONArray();
        for (int i = 0; i < 3; i++) {
            thumbnails.put(new JSONObject().put("url", address() + "/vi/" + id + "/" + i + ".jpg"));
        }
        mVideos.add(new JSONObject()
                .put("title", text(title))
                .put("published", text(published.format(new Date())))
                .put("link", new JSONArray().put(new JSONObject().put("rel", "alternate")
                        .put("href", address() + "/watch?v=" + id)))
                .put("yt$accessControl", new JSONArray().put(new JSONObject().put("action", "syndicate")
                        .put("permission", "allowed")))
                .put("media$group", new JSONObject().put("media$description", text(description))
                        .put("yt$duration", new JSONObject().put("seconds", String.valueOf(seconds)))
                        .put("media$thumbnail", thumbnails))
                .put("author", new JSONArray().put(new JSONObject().put("name", text(uploader))
                        .put("yt$userId", text(uploader)))));
        mSearchable.add((title + " " + description).toLowerCase(Locale.ROOT));
        mCategories.add(category);
    }

    private static JSONObject text(String value) throws JSONException {
        return new JSONObject().put("$t", value);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String words = null;
        String category = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8);
            words = "q".equals(nameValue[0]) ? value.toLowerCase(Locale.ROOT) : words;
            category = "category".equals(nameValue[0]) ? value : category;
        }
        JSONArray entries = new JSONArray();
        for (int i = 0; i < mVideos.size(); i++) {
            if ((words == null || mSearchable.get(i).contains(words))
                    && (category == null || mCategories.get(i).equals(category))) {
                entries.put(mVideos.get(i));
            }
        }
        byte[] body;
        try {
            body = new JSONObject().put("feed", new JSONObject().put("entry", entries)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

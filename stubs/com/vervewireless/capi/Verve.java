// Stand-in for the content API SDK's client: fetches the hierarchy, preferences and feeds of the content
// server over HTTP, parses them and answers on the main thread; saved items are a JSON file on the device.
package com.vervewireless.capi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Verve {
    private static final String TAG = "ContentApi";
    private static final String SAVED_PHOTOS = "savedPhotos";

    private final String contentUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "content-api");
        t.setDaemon(true);
        return t;
    });
    private final File savedFile;
    private volatile UserPreferences userPreferences;
    private Location location;

    private interface Job {
        void run() throws IOException, JSONException;
    }

    private interface Failure {
        void failed(VerveError e);
    }

    public Verve(Context context, String contentUrl) {
        this.contentUrl = contentUrl;
        savedFile = new File(context.getFilesDir(), "saved_items.json");
    }

    public void getHierarchy(HierarchyListener l) {
        inBackground(() -> {
            DisplayBlock root = parseBlock(new JSONObject(fetch("hierarchy.json")), 0);
            UserPreferences prefs = new UserPreferences(new JSONObject(fetch("preferences.json")));
            handler.post(() -> {
                userPreferences = prefs;
                l.onHierarchyRecieved(root);
            });
        }, l::onHierarchyFailed);
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public void getContent(ContentRequest req, ContentListener l) {
        DisplayBlock block = req.getDisplayBlock();
        String type = block.getType();
        if ("savedNews".equals(type) || "savedVideos".equals(type)) {
            run(() -> answer(l, new ContentResponse(block, parseItems(readSaved().optJSONArray(type)), new Date())),
                    l::onContentFailed);
            return;
        }
        inBackground(() -> {
            List<ContentItem> all = parseItems(new JSONObject(fetch(block.getXmlUrl())).optJSONArray("items"));
            int from = Math.min(req.getPage() * req.getItemsPerPage(), all.size());
            int to = Math.min(from + req.getItemsPerPage(), all.size());
            ContentResponse response = new ContentResponse(block, new ArrayList<ContentItem>(all.subList(from, to)), new Date());
            response.setPageNum(req.getPage());
            Log.d(TAG, "content " + block.getName() + " page " + req.getPage() + ": " + (to - from) + " of " + all.size());
            answer(l, response);
        }, l::onContentFailed);
    }

    public void search(String query, ContentListener l) {
        inBackground(() -> {
            String json = fetch("search?q=" + URLEncoder.encode(query, "UTF-8"));
            answer(l, new ContentResponse(null, parseItems(new JSONObject(json).optJSONArray("items")), new Date()));
        }, l::onContentFailed);
    }

    public synchronized void saveContentItem(ContentItem item, String savedType) {
        try {
            JSONObject saved = readSaved();
            JSONArray items = saved.optJSONArray(savedType);
            if (items == null) {
                items = new JSONArray();
                saved.put(savedType, items);
            }
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString("id").equals(item.getExternalId())) {
                    return;
                }
            }
            items.put(toJson(item));
            writeSaved(saved);
        } catch (JSONException | IOException e) {
            Log.w(TAG, "saving item failed: " + e);
        }
    }

    public synchronized void saveMediaItem(MediaItem m) {
        try {
            JSONObject saved = readSaved();
            JSONArray media = saved.optJSONArray(SAVED_PHOTOS);
            if (media == null) {
                media = new JSONArray();
                saved.put(SAVED_PHOTOS, media);
            }
            for (int i = 0; i < media.length(); i++) {
                if (media.getJSONObject(i).optString("url").equals(m.getUrl())) {
                    return;
                }
            }
            media.put(toJson(m));
            writeSaved(saved);
        } catch (JSONException | IOException e) {
            Log.w(TAG, "saving media failed: " + e);
        }
    }

    public void getSavedMedia(MediaListener l) {
        run(() -> {
            List<MediaItem> media = parseMedia(readSaved().optJSONArray(SAVED_PHOTOS));
            handler.post(() -> l.onMediaRecieved(media));
        }, l::onMediaFailed);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    private void inBackground(Job job, Failure failure) {
        executor.execute(() -> run(job, failure));
    }

    private void run(Job job, Failure failure) {
        try {
            job.run();
        } catch (IOException e) {
            fail(failure, VerveError.Type.NETWORK, e);
        } catch (JSONException e) {
            fail(failure, VerveError.Type.PARSE, e);
        }
    }

    private void answer(ContentListener l, ContentResponse response) {
        handler.post(() -> l.onContentRecieved(response));
    }

    private void fail(Failure failure, VerveError.Type type, Exception e) {
        Log.w(TAG, type + ": " + e);
        VerveError error = new VerveError(type, e.toString());
        handler.post(() -> failure.failed(error));
    }

    private String resolve(String url) throws IOException {
        return new URL(new URL(contentUrl), url).toString();
    }

    private String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private DisplayBlock parseBlock(JSONObject o, int parentId) throws JSONException {
        DisplayBlock block = new DisplayBlock(o.getInt("id"), o.optInt("parentId", parentId), o.getString("name"),
                o.getString("type"), o.optString("url", null), o.optInt("partnerModuleId", 0));
        JSONArray children = o.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            block.getDisplayBlocks().add(parseBlock(children.getJSONObject(i), block.getId()));
        }
        return block;
    }

    private List<ContentItem> parseItems(JSONArray array) throws JSONException, IOException {
        List<ContentItem> items = new ArrayList<ContentItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parseItem(array.getJSONObject(i)));
        }
        return items;
    }

    private ContentItem parseItem(JSONObject o) throws JSONException, IOException {
        ContentItem item = new ContentItem();
        item.setExternalId(o.optString("id", null));
        item.setTitle(o.optString("title", null));
        item.setBody(o.optString("body", null));
        item.setLink(o.optString("link", null));
        item.setCreator(o.optString("creator", null));
        if (o.has("pubDate")) {
            item.setPubDate(Date.from(Instant.parse(o.getString("pubDate"))));
        }
        item.setGallery(o.optBoolean("gallery"));
        JSONObject annotation = o.optJSONObject("annotation");
        if (annotation != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = annotation.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, annotation.getString(key));
            }
            item.setAdCelAnnotateObject(map);
        }
        item.setMediaItems(parseMedia(o.optJSONArray("media")));
        return item;
    }

    private List<MediaItem> parseMedia(JSONArray array) throws JSONException, IOException {
        List<MediaItem> media = new ArrayList<MediaItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            media.add(new MediaItem(resolve(m.getString("url")), m.has("thumb") ? resolve(m.getString("thumb")) : null,
                    m.optInt("width"), m.optInt("height"), m.optString("caption", null), m.optString("type", null)));
        }
        return media;
    }

    private JSONObject toJson(ContentItem item) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", item.getExternalId());
        o.put("title", item.getTitle());
        o.put("body", item.getBody());
        o.put("link", item.getLink());
        o.put("creator", item.getCreator());
        if (item.getPubDate() != null) {
            o.put("pubDate", item.getPubDate().toInstant().toString());
        }
        o.put("gallery", item.isGallery());
        if (item.getAdCelAnnotateObject() != null) {
            o.put("annotation", new JSONObject(item.getAdCelAnnotateObject()));
        }
        JSONArray media = new JSONArray();
        for (MediaItem m : item.getMediaItems()) {
            media.put(toJson(m));
        }
        o.put("media", media);
        return o;
    }

    private JSONObject toJson(MediaItem m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("url", m.getUrl());
        o.put("thumb", m.getThumbUrl());
        o.put("width", m.getWidth());
        o.put("height", m.getHeight());
        o.put("caption", m.getCaption());
        o.put("type", m.getMediaType());
        return o;
    }

    private synchronized JSONObject readSaved() throws JSONException, IOException {
        return savedFile.exists() ? new JSONObject(read(new FileInputStream(savedFile))) : new JSONObject();
    }

    private void writeSaved(JSONObject saved) throws IOException {
        try (OutputStream out = new FileOutputStream(savedFile)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

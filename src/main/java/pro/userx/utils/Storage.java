/*
 * Persists recording data as files. Each session has a folder under the sessions directory,
 * holding session.json and one .jsonl file per record kind. Frames are JPEG files named by UUID in
 * a shared screenshots directory, linked to sessions only through image records. Appends and
 * session reads and deletes lock the class, so an append never interleaves with readSession or
 * deleteSession. A failed write is logged, and a failed read gives no bytes.
 */
package pro.userx.utils;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import pro.userx.StorageManager;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;

/**
 * Stores sessions and frames under StorageManager's folders: a folder a session, holding the
 * session and a file of records a kind, one record a line.
 */
public class Storage {

    private static final String CLICKS = "clicks";
    private static final String SWIPES = "swipes";
    public static final String IMAGES = "images";
    private static final String SCREENS = "screens";
    private static final String PARAMS = "params";
    public static final String CRASHES = "crashes";
    /**
     * readSession builds an array for each of these names, which is empty when its file is
     * missing.
     */
    private static final String[] RECORDS = {CLICKS, SWIPES, IMAGES, SCREENS, PARAMS, CRASHES};
    private static final String SESSION = "session.json";
    private static final Gson gson = new Gson();

    /**
     * A frame kept in the screenshots folder. Size 0 when it repeated the last frame and was not
     * kept again.
     */
    public static class StoredImage {

        private final String name;
        private final String path;
        private final long size;

        StoredImage(String name, String path, long size) {
            this.name = name;
            this.path = path;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }
    }

    public static synchronized void saveActivity(ActivityRequest request) {
        // The header is overwritten rather than appended, so saving the same request again
        // replaces it.
        write(new File(sessionDir(request.getId()), SESSION), gson.toJson(request).getBytes(StandardCharsets.UTF_8), false);
    }

    public static void saveClick(String sessionId, SingleClickRequest request) {
        append(sessionId, CLICKS, request);
    }

    public static void saveSwipe(String sessionId, SwipeRequest request) {
        append(sessionId, SWIPES, request);
    }

    public static void saveImage(String sessionId, SingleImageRequest request) {
        append(sessionId, IMAGES, request);
    }

    public static void saveScreenName(String sessionId, ScreenNameRequest request) {
        append(sessionId, SCREENS, request);
    }

    public static void saveClientParams(String sessionId, ClientParamsRequest request) {
        append(sessionId, PARAMS, request);
    }

    public static void saveCrash(String sessionId, SingleCrashRequest request) {
        append(sessionId, CRASHES, request);
    }

    /**
     * Writes the frame as a JPEG. With checkDuplicate, a frame whose bytes equal the file at
     * lastPath is dropped and the last one is given back with size 0.
     */
    public static synchronized StoredImage saveScreenshot(Bitmap bitmap, boolean checkDuplicate, String lastName, String lastPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two frames count as repeats only when their JPEG bytes at quality 80 match exactly.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] bytes = out.toByteArray();
        // A missing or unreadable last file reads as no bytes, which never equals an encoded JPEG,
        // so the new frame is stored.
        if (checkDuplicate && Arrays.equals(bytes, read(new File(lastPath)))) {
            // The previous name and path are given back, so an image record made from this result
            // points to the file already stored.
            return new StoredImage(lastName, lastPath, 0);
        }
        String name = UUID.randomUUID().toString();
        File file = screenshotFile(name);
        write(file, bytes, false);
        return new StoredImage(name, file.getPath(), bytes.length);
    }

    public static synchronized long getFolderSize() {
        // Counts every file below StorageManager's base directory, recursively.
        return size(new File(StorageManager.getBaseDir()));
    }

    /**
     * The stored sessions' ids, oldest first.
     */
    public static synchronized List<String> getSessionIds() {
        List<ActivityRequest> sessions = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, which is treated as having no
        // sessions.
        File[] dirs = new File(StorageManager.getSessionsDir()).listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            // A folder with no readable session.json reads as an empty string, which Gson turns
            // into null, so that folder is skipped.
            ActivityRequest session = gson.fromJson(new String(read(new File(dir, SESSION)), StandardCharsets.UTF_8), ActivityRequest.class);
            if (session != null) {
                sessions.add(session);
            }
        }
        // Sorting by startTime puts the oldest first; the sort is stable, so sessions with equal
        // times keep the listing order.
        Collections.sort(sessions, new Comparator<ActivityRequest>() {
            @Override
            public int compare(ActivityRequest a, ActivityRequest b) {
                return Long.compare(a.getStartTime(), b.getStartTime());
            }
        });
        List<String> ids = new ArrayList<>();
        for (ActivityRequest session : sessions) {
            ids.add(session.getId());
        }
        return ids;
    }

    /**
     * A stored session as one object: the session under "session", each kind of record as an
     * array under its name.
     */
    public static synchronized JsonObject readSession(String sessionId) {
        File dir = sessionDir(sessionId);
        JsonObject session = new JsonObject();
        session.add("session", JsonParser.parseString(new String(read(new File(dir, SESSION)), StandardCharsets.UTF_8)));
        for (String records : RECORDS) {
            JsonArray array = new JsonArray();
            // A missing file reads as an empty string, whose split gives one empty line; the check
            // below skips it, so that kind gets an empty array. Two stored records, "a\nb\n", give
            // two elements.
            for (String line : new String(read(new File(dir, records + ".jsonl")), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    array.add(JsonParser.parseString(line));
                }
            }
            session.add(records, array);
        }
        return session;
    }

    public static byte[] readScreenshot(String name) {
        return read(screenshotFile(name));
    }

    /**
     * Deletes a session's folder and the frames that its image records name.
     */
    public static synchronized void deleteSession(String sessionId) {
        // Frames are deleted first, while the image records that name them still exist; deleting
        // the folder first would lose those names.
        for (JsonElement image : readSession(sessionId).getAsJsonArray(IMAGES)) {
            screenshotFile(image.getAsJsonObject().get("name").getAsString()).delete();
        }
        File dir = sessionDir(sessionId);
        File[] files = dir.listFiles();
        // File.delete fails on a folder that is not empty, so its files are removed first;
        // subfolders are not descended into.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        dir.delete();
    }

    private static File sessionDir(String sessionId) {
        return new File(StorageManager.getSessionsDir(), sessionId);
    }

    private static File screenshotFile(String name) {
        return new File(StorageManager.getScreenshotsDir(), name + ".jpg");
    }

    private static synchronized void append(String sessionId, String records, Object request) {
        // Each record is one JSON line; Gson escapes newlines inside strings, so a record never
        // spans two lines.
        write(new File(sessionDir(sessionId), records + ".jsonl"), (gson.toJson(request) + "\n").getBytes(StandardCharsets.UTF_8), true);
    }

    private static void write(File file, byte[] bytes, boolean append) {
        // The session folder is created on the first write, so no separate setup step is needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        } catch (IOException e) {
            Logger.error("storage", e);
        }
    }

    /**
     * The file's bytes, or none when it cannot be read.
     */
    private static byte[] read(File file) {
        // The buffer is sized from the file's length before the file is opened; a missing file has
        // length 0, and opening it throws, which gives the empty array.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static long size(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            // A plain file, or a folder that cannot be listed, counts its own length.
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += size(child);
        }
        return size;
    }
}

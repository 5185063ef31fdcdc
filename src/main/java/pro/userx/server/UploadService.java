/*
 * Runs in one of two modes, chosen by intent extras, on the IntentService worker thread. With
 * UPLOAD_ICON it renders the app icon to PNG and posts it, clearing the icon flag on a 200.
 * Otherwise it walks the stored sessions oldest first and posts each session's JSON, then every
 * frame that session names. A session is deleted only when all of those posts answered 200.
 */
package pro.userx.server;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import pro.userx.StorageManager;
import pro.userx.utils.Settings;
import pro.userx.utils.Storage;

/**
 * Uploads stored sessions with their frames, or the app's icon, off the main thread, then stops
 * itself. A session leaves the device only once the server took all of it.
 */
public class UploadService extends IntentService {

    /**
     * Volatile, so a write from any thread is seen by the upload loop at its next check.
     */
    private static volatile boolean appInBackground;

    public UploadService() {
        super("UploadService");
    }

    public static void setAppInBackground(boolean inBackground) {
        appInBackground = inBackground;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Settings.init(this);
        StorageManager.getInstance(this);
        if (intent.getBooleanExtra("UPLOAD_ICON", false)) {
            if (ServerApi.post("/icon", "image/png", icon()) == 200) {
                Settings.setIconUploadNeeded(false);
            }
            return;
        }
        boolean crashes = intent.getBooleanExtra("UPLOAD_CRASH", false);
        String excludedSessionId = intent.getStringExtra("EXCLUDED_SESSION_ID");
        for (String sessionId : Storage.getSessionIds()) {
            // A resume stops the upload; the rest goes with the next send.
            if (!crashes && !appInBackground) {
                return;
            }
            JsonObject session = Storage.readSession(sessionId);
            // Crash mode uploads only sessions holding at least one crash record and ignores the
            // excluded id; normal mode uploads every session except the excluded one.
            if (crashes ? session.getAsJsonArray(Storage.CRASHES).size() == 0 : sessionId.equals(excludedSessionId)) {
                continue;
            }
            session.addProperty("externalId", Settings.getExternalId());
            session.addProperty("googleAid", intent.getStringExtra("GOOGLE_AID"));
            // A session that failed stays stored, so a later run posts it again in full, its JSON
            // included, even when only a frame was refused.
            if (upload(session)) {
                Storage.deleteSession(sessionId);
            }
        }
    }

    private boolean upload(JsonObject session) {
        if (ServerApi.post("/sessions", "application/json", session.toString().getBytes(StandardCharsets.UTF_8)) != 200) {
            return false;
        }
        for (JsonElement image : session.getAsJsonArray(Storage.IMAGES)) {
            String name = image.getAsJsonObject().get("name").getAsString();
            if (ServerApi.post("/screenshots/" + name, "image/jpeg", Storage.readScreenshot(name)) != 200) {
                return false;
            }
        }
        return true;
    }

    private byte[] icon() {
        Drawable drawable = getPackageManager().getApplicationIcon(getApplicationInfo());
        // An icon drawable without an intrinsic size reports -1, and createBitmap rejects sizes of
        // zero or less, so max keeps the bitmap at least 1x1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

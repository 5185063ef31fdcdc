/*
 * Checks that the library hands its device and crash links to the analytics tracker and to
 * Crashlytics, by reading what those write to the shadow log.
 */
package pro.userx;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntegrationTest extends RecorderTestCase {

    @Test
    public void analyticsGetsTheDeviceLinkAsTheCustomDimension() {
        // The dimension index 3 must come back as the cd3 parameter.
        UserXManager.initGoogleAnalytics(new Tracker(), 3);

        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("&cd3=" + UserXManager.getDeviceUrl()));
    }

    @Test
    public void crashlyticsGetsThisProcessCrashLink() throws Exception {
        UserXManager.initCrashlytics();

        // The session id is private, so reflection reads it to build the expected message.
        Field sessionId = UserXManager.class.getDeclaredField("sessionId");
        sessionId.setAccessible(true);
        assertEquals("UserXUrl=https://console.recorder.example/console/crash/details?externalId=" + sessionId.get(null),
                ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
    }
}

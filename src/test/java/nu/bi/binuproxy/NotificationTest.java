/*
 * Tests drive the notification worker through ProxySettings.enableNotification and
 * disableNotification. The "url" preference sends its polls to a MockWebServer. nextPoll advances
 * the Robolectric clock an hour at a time until a request arrives, so the worker's schedule shows
 * up as whether a poll reaches the server within twelve simulated hours. tearDown disables
 * notifications before shutting the server, so no scheduled poll outlives its test. A last test
 * stores suspend ranges and checks which TimeRange values are refused.
 */
package nu.bi.binuproxy;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The message server of BinuWorker ("url" in the BINU_NOTIFICATION preferences) is this MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    final MockWebServer messages = new MockWebServer();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
    ProxySettings settings;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, so the url preference can only be written after
        // start.
        messages.start(InetAddress.getByName("127.0.0.1"), 0);
        prefs.edit().putString("url", messages.url("/message").toString()).apply();
        // This id arrives at the message server as the "user" header.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        Map<String, String> extras = new HashMap<>();
        extras.put("binuAppId", "7");
        extras.put("binuToken", "t");
        settings = new ProxySettings(Deployment.HTTP2, extras);
    }

    @After
    public void tearDown() throws Exception {
        // Disabling first cancels scheduled polls before the server goes away.
        settings.disableNotification(app);
        messages.shutdown();
    }

    /** Lets hours pass, one a time, until the worker asks the message server. */
    RecordedRequest nextPoll() throws InterruptedException {
        // Each simulated hour waits up to 100 ms of real time for a request; null means no poll in
        // twelve hours.
        for (int hour = 0; hour < 12; hour++) {
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
            RecordedRequest request = messages.takeRequest(100, MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void enabledNotificationsArePolledAndShownUntilDisabled() throws Exception {
        // The first poll gets two messages, one without a body; the second poll gets an empty
        // list.
        messages.enqueue(new MockResponse().setBody("[{\"id\":1,\"title\":\"Hi\",\"body\":\"b\"},{\"id\":2,\"title\":\"Ho\"}]"));
        messages.enqueue(new MockResponse().setBody("[]"));
        settings.enableNotification(app, 0, null);
        // Enabling does not poll at once; the first poll comes only after the clock advances.
        assertNull(messages.takeRequest(200, MILLISECONDS));

        RecordedRequest poll = nextPoll();
        assertEquals("/message", poll.getPath());
        assertEquals("7", poll.getHeader("app"));
        assertEquals("dev42", poll.getHeader("user"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications are posted off the test thread, so this waits up to about 2 s for both to
        // appear.
        for (int i = 0; i < 100 && notifications.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, notifications.size());
        // Each notification's id is its message id, and its title has the form "msg #<id> Title:
        // <title>".
        assertEquals("msg #1 Title: Hi", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // The intent for message 2 carries no data URI.
        assertNull(shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent().getData());
        assertEquals(2, notifications.getNotificationChannels().size());

        assertNotNull(nextPoll());
        // Once disabled, no poll arrives within twelve simulated hours.
        settings.disableNotification(app);
        assertNull(nextPoll());
    }

    @Test
    public void aFailingServerIsRetriedSixTimesThenGivenUp() throws Exception {
        // server errors and lost connections count alike
        for (int i = 0; i < 7; i++) {
            // Even slots answer 500 with Connection: close, odd slots drop the connection after
            // the request. Seven are queued, but only six polls arrive, then none, and the stored
            // retries end at 0.
            messages.enqueue(i % 2 == 0 ? new MockResponse().setResponseCode(500).setHeader("Connection", "close")
                    : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        }
        settings.enableNotification(app, 0, null);
        for (int i = 0; i < 6; i++) {
            assertNotNull("poll " + i, nextPoll());
        }
        assertNull(nextPoll());
        assertEquals(0, prefs.getInt("retries", -1));
    }

    @Test
    public void suspendTimesAreStoredAndRangesLastHalfAnHour() {
        // Ranges must be at least 30 minutes, must not cross midnight and must use HH:MM;
        // "10:00-10:29", "23:00-01:00" and "1000" are each refused with IllegalArgumentException.
        List<TimeRange> night = Arrays.asList(new TimeRange("22:00", "23:30"), new TimeRange("01:00", "06:00"));
        BinuNotification.suspendAt(app, night);
        // The stored ranges read back equal to the ones given, compared through toString.
        assertEquals(night.toString(), BinuNotification.getSuspendTimes(app).toString());
        for (String[] range : new String[][] {{"10:00", "10:29"}, {"23:00", "01:00"}, {"1000", "11:00"}}) {
            try {
                new TimeRange(range[0], range[1]);
                fail(range[0] + "-" + range[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

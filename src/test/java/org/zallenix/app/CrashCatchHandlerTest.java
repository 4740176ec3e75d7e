/*
 * Robolectric tests drive CrashCatchHandler through its static calls and check what reaches the
 * local ReportServer, the crash file and Android's default handler. Before each test, setUp builds
 * a fresh activity, installs a default handler that only queues exceptions, and starts a server on
 * a free port. Every test but one grants READ_PHONE_STATE before initBugReport, because without it
 * nothing is installed. Alerts and some forwarding run through the main looper, so tests that need
 * them idle it with awaitForwarded or UnityHostExample.showAlert.
 */
package org.zallenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashCatchHandlerTest {

    /**
     * Passed to initBugReport and also resolved under external storage in setUp, so both must name
     * the same file.
     */
    private static final String CRASH_FILE = "crash.json";

    // Stands in for Android's default handler, which would end the process.
    private final BlockingQueue<Throwable> forwarded = new LinkedBlockingQueue<>();
    /**
     * A blocking queue lets the test thread wait, with a timeout, for whatever exception any
     * thread finally passes down the handler chain.
     */
    private final Thread.UncaughtExceptionHandler androidHandler = (t, e) -> forwarded.add(e);
    private ReportServer server;
    private File crashFile;

    @Before
    public void setUp() throws Exception {
        // A fresh activity is created, started and resumed by setup() and is published before any
        // CrashCatchHandler call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before initBugReport, so androidHandler is the handler already in place whenever
        // CrashCatchHandler is installed.
        Thread.setDefaultUncaughtExceptionHandler(androidHandler);
        // Port 0 takes a free port, so the URL is known only from server.url() after construction.
        server = new ReportServer(0);
        // This is the path that initBugReportReturnsAndDeletesLastCrash expects initBugReport to
        // read and then delete.
        crashFile = new File(Environment.getExternalStorageDirectory(), CRASH_FILE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void grantPhoneState() {
        // Without this grant initBugReport returns "" and leaves the default handler alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper, as Android would, until a crash reaches the default handler. */
    private Throwable awaitForwarded() throws InterruptedException {
        // This allows up to 100 rounds of about 100 ms, roughly ten seconds, before it returns
        // null, and a caller's getMessage() on that null then throws.
        for (int i = 0; i < 100; i++) {
            // Runs whatever is queued on the main looper, such as a dialog or a step of the
            // forwarding that is posted there.
            shadowOf(Looper.getMainLooper()).idle();
            Throwable ex = forwarded.poll(100, TimeUnit.MILLISECONDS);
            if (ex != null) {
                return ex;
            }
        }
        return null;
    }

    @Test
    public void appStartMakesHandlerSoInitBugReportInstallsIt() {
        // Robolectric built the application class from the manifest, and its start is expected to
        // create the handler that initBugReport installs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CrashCatchApplication);
        grantPhoneState();

        // With the permission granted and no saved crash file, initBugReport is expected to return
        // null.
        assertNull(CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashCatchHandler);
    }

    @Test
    public void repeatedInitBugReportStillForwardsToEarlierHandler() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false);
        // After a second call the worker's crash is still expected to reach androidHandler.
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false);

        new Thread(() -> { throw new IllegalStateException("worker"); }).start();
        assertEquals("worker", awaitForwarded().getMessage());
    }

    @Test
    public void initBugReportWithoutPhoneStateInstallsNothing() {
        // "" marks the missing permission, unlike the null returned when there is simply no saved
        // crash.
        assertEquals("", CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false));
        assertSame(androidHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void initBugReportReturnsAndDeletesLastCrash() throws Exception {
        grantPhoneState();
        // Stands for a report that an earlier run left behind.
        Files.writeString(crashFile.toPath(), "{\"message\":\"old\"}");

        // The saved text comes back unchanged and the file is deleted, so one crash is returned
        // only once.
        assertEquals("{\"message\":\"old\"}", CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false));
        assertFalse(crashFile.exists());
    }

    @Test
    public void createCrashPostsAlertsAndForwardsAfterOk() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), true);

        // createCrash runs on a thread named UnityMain, not on the main looper.
        UnityHostExample.createCrashOnUnityThread();
        AlertDialog alert = UnityHostExample.showAlert();
        assertEquals("Something is going wrong!", shadowOf(alert).getTitle().toString());
        assertEquals("Test Bug", shadowOf(alert).getMessage().toString());
        // By the time the alert shows, the report has been posted with message, exception class
        // string, a non-empty stack array and a t field.
        JSONObject report = new JSONObject(server.reports().get(0));
        assertEquals("Test Bug", report.getString("message"));
        assertEquals("class java.lang.Exception", report.getString("name"));
        assertTrue(report.getJSONArray("stack").length() > 0);
        assertTrue(report.has("t"));
        // Nothing is kept on disk because the post succeeded.
        assertFalse(crashFile.exists());

        // The waiting thread checks once a second: it must not forward before OK.
        assertNull(forwarded.poll(1500, TimeUnit.MILLISECONDS));
        // After OK, awaitForwarded idles the looper until the crash reaches androidHandler.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Test Bug", awaitForwarded().getMessage());
    }

    @Test
    public void crashOnUiThreadIsPostedAndForwardedThoughItsLoopHasEnded() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), true);

        // The main looper is not run again, as after an exception left the UI thread's loop.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("ui"));
        // This polls without idling the looper, so posting and forwarding must both complete off
        // the main thread, within ten seconds.
        assertEquals("ui", forwarded.poll(10, TimeUnit.SECONDS).getMessage());
        assertEquals("ui", new JSONObject(server.reports().get(0)).getString("message"));
    }

    @Test
    public void failedPostKeepsReportForNextStart() throws Exception {
        grantPhoneState();
        // The URL is read before stop(), so it names a port on which nothing answers, and the post
        // fails.
        String nobodyListens = server.url();
        server.stop();
        CrashCatchHandler.initBugReport(CRASH_FILE, nobodyListens, false);

        // createCrash returns normally here, and its "Test Bug" exception still reaches
        // androidHandler.
        CrashCatchHandler.createCrash();
        assertEquals("Test Bug", awaitForwarded().getMessage());

        // The next start returns the report that was kept after the failed post.
        String saved = CrashCatchHandler.initBugReport(CRASH_FILE, nobodyListens, false);
        assertEquals("Test Bug", new JSONObject(saved).getString("message"));
    }

    @Test
    public void crashOnOwnThreadWithAlertsOffIsPostedAndForwarded() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false);

        new Thread(() -> { throw new IllegalStateException("worker"); }).start();
        assertEquals("worker", awaitForwarded().getMessage());
        assertEquals("worker", new JSONObject(server.reports().get(0)).getString("message"));
        // With alerts off, no dialog was ever created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void setupThreadCatchesThatThreadsCrash() throws Exception {
        grantPhoneState();
        Thread worker = new Thread(() -> { throw new IllegalStateException("own"); });
        // The worker's own handler does nothing, so its crash reaches androidHandler only through
        // what setupThread installs.
        worker.setUncaughtExceptionHandler((t, e) -> { });

        CrashCatchHandler.setupThread(worker);
        // setupThread alone leaves the default handler untouched.
        assertSame(androidHandler, Thread.getDefaultUncaughtExceptionHandler());
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), false);

        worker.start();
        // The crash is both posted and forwarded, like one caught by the default handler.
        assertEquals("own", awaitForwarded().getMessage());
        assertEquals("own", new JSONObject(server.reports().get(0)).getString("message"));
    }

    @Test
    public void bugAlertShowsMessage() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), true);

        // bugAlert shows the given text without any crash.
        CrashCatchHandler.bugAlert("low memory");
        AlertDialog alert = UnityHostExample.showAlert();
        assertEquals("low memory", shadowOf(alert).getMessage().toString());
        // Dismissed as a player would, so that no later alert finds it on screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bugAlertOverWaitingCrashForwardsItAfterOk() throws Exception {
        grantPhoneState();
        CrashCatchHandler.initBugReport(CRASH_FILE, server.url(), true);
        UnityHostExample.createCrashOnUnityThread();
        // The crash alert is now showing, and forwarding is held back until OK.
        UnityHostExample.showAlert();

        CrashCatchHandler.bugAlert("low memory");
        // Read at once, without idling the looper.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("low memory", shadowOf(alert).getMessage().toString());
        // Nothing is forwarded while the second alert is up, even after 1.5 s.
        assertNull(forwarded.poll(1500, TimeUnit.MILLISECONDS));
        // Only the bugAlert's OK is clicked, yet the waiting crash is then forwarded.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Test Bug", awaitForwarded().getMessage());
    }
}

/*
 * Walks once through a game's use of CrashCatchHandler, printing each step: it sets up an
 * activity, the permission and a printing default handler, then calls initBugReport, makes a crash
 * on a Unity-like thread, clicks OK on the alert, waits for forwarding and shows a second alert
 * through bugAlert. The two static helpers are also used by CrashCatchHandlerTest.
 */
package org.zallenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import reportserver.ReportServer;

/**
 * Plays the Unity game's part, which is not served here: Robolectric starts the plug-in from its
 * manifest, and this calls CrashCatchHandler as the game's scripts would.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Android's default handler would end the process; this one prints the crash instead.
        CountDownLatch crashed = new CountDownLatch(1);
        // The latch lets run wait until the crash is forwarded, instead of the process ending.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            System.out.println("default handler got: " + ex);
            crashed.countDown();
        });
        ReportServer server = new ReportServer(0);

        // This prints whatever crash an earlier start saved, or null when there is none.
        System.out.println("initBugReport returned: "
                + CrashCatchHandler.initBugReport("crash.json", server.url(), true));

        createCrashOnUnityThread();
        AlertDialog alert = showAlert();
        System.out.println("server received: " + server.reports());
        System.out.println("clicking OK");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result of await is ignored, so after ten seconds run continues even if nothing was
        // forwarded.
        crashed.await(10, TimeUnit.SECONDS);

        CrashCatchHandler.bugAlert("The game's own alert");
        showAlert();
        // The listener is stopped only on the normal path, so if an earlier step throws it keeps
        // running.
        server.stop();
    }

    /** Calls createCrash as the game's scripts do, from Unity's own thread, not Android's UI thread. */
    static void createCrashOnUnityThread() throws InterruptedException {
        Thread unity = new Thread(() -> {
            try {
                CrashCatchHandler.createCrash();
            } catch (Exception e) {
                // Wrapping makes a checked exception from createCrash surface as an uncaught
                // exception on this thread.
                throw new IllegalStateException(e);
            }
        }, "UnityMain");
        unity.start();
        // Waiting with join makes sure createCrash has returned before any alert is looked for.
        unity.join();
    }

    /** Runs the main looper, as Android would, until a new alert shows, and prints it. */
    static AlertDialog showAlert() throws InterruptedException {
        // Comparison is by identity with the dialog already showing, so an older alert is not
        // taken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // This gives up after about ten seconds and then returns whatever dialog is latest, which
        // may be the old one.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            // The pause gives another thread time to post its alert before the looper runs.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
        return alert;
    }
}

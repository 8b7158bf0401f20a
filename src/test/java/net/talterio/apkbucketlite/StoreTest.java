/*
 * Serves as the base for the app's Robolectric tests. Before each test it starts StoreServer on a
 * free local port and rewrites Helper's four static service URLs to point at it; after each test
 * it stops the server. Subclasses share the server field, so they can stop it early to make
 * requests fail. waitFor lets background network work and main-looper callbacks advance together,
 * and the notification, Downloads and permission helpers check what a download left behind.
 */
package net.talterio.apkbucketlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Runs the app against the store stand-in on this machine: Helper's services point at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTest {
    HttpServer server;

    @Before
    public void startStore() throws Exception {
        // Port 0 lets the system pick a free port, so the real one is read back from the server's
        // address to build the URLs.
        server = StoreServer.start(0, new File("stubs/store"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // These fields are reset before every test because tests change them with replace, and a
        // change to a static field would otherwise carry into the next test.
        Helper.search = base + "downloader?id=";
        Helper.details_service = base + "get-details.php?package=";
        Helper.ads_service_new = base + "get-ads-new.php";
        Helper.download_apk = base + "dl-apk.php?package=";
    }

    @After
    public void stopStore() {
        server.stop(0);
    }

    /** Lets the main looper run the app's callbacks until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; once it passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives network threads time to deliver. Idling then runs whatever they
            // posted to the main looper before the condition is checked again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String lastTitle() {
        List<Notification> all = notifications();
        // Null when nothing was posted; otherwise the title of the most recently posted
        // notification.
        return all.isEmpty() ? null : shadowOf(all.get(all.size() - 1)).getContentTitle().toString();
    }

    static File[] downloads() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles gives null when the Downloads folder does not exist yet, which is reported as
        // no files.
        return files == null ? new File[0] : files;
    }

    /** Answers the app's request for WRITE_EXTERNAL_STORAGE as the user would. */
    static void answerStoragePermission(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted on the application before the callback, so a permission check made inside it
        // sees the grant; a denial only reports the result.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /** The download finished: a toast, the APK's bytes in Downloads, its notification opens the installer, media scanned. */
    static void assertDownloadComplete(String pkg, String name) throws Exception {
        waitFor(() -> "Download Complete".equals(lastTitle()));
        assertTrue(ShadowToast.showedToast("Download Complete"));
        File[] files = downloads();
        assertEquals(1, files.length);
        // For example "Pocket Chess_17.apk" matches: the app name, an underscore, digits, then
        // .apk.
        assertTrue(files[0].getName(), files[0].getName().matches(name + "_\\d+\\.apk"));
        // The saved bytes must equal the APK that StoreServer serves for this package from the
        // same folder.
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/" + pkg + ".apk").toPath()), Files.readAllBytes(files[0].toPath()));
        List<Notification> all = notifications();
        Intent install = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(files[0].getPath(), install.getData().getPath());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}

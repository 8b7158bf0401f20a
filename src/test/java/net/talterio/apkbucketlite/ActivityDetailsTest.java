/*
 * Drives ActivityDetails under Robolectric against the local HTTP server that StoreTest starts
 * before each test. Each test opens the screen with a package extra and waits on the main looper
 * until views change. It then checks the filled-in fields, the failure toasts, the description
 * expansion, the download through the storage permission, and the house ad. Several tests break
 * the server on purpose: by pointing a Helper URL at a file that is not JSON, by stopping it, or
 * by serving a truncated APK from a second server.
 */
package net.talterio.apkbucketlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class ActivityDetailsTest extends StoreTest {

    /**
     * Builds the activity with the package and name extras and takes it through setup, so onCreate
     * through onResume have run. The network answer arrives later on the main looper, so callers
     * still have to wait for it.
     */
    private ActivityDetails open(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class);
        intent.putExtra("package", pkg);
        intent.putExtra("name", "Pocket Chess");
        return Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
    }

    /**
     * Here the scroll view turning visible is the sign that the details loaded; the progress-bar
     * check after it relies on that.
     */
    private ActivityDetails openLoaded(String pkg) throws Exception {
        ActivityDetails activity = open(pkg);
        waitFor(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(ActivityDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppsDetailsAndUpCloses() throws Exception {
        ActivityDetails activity = openLoaded("com.example.chess");
        assertEquals("App Details", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Pocket Chess", text(activity, R.id.app_name));
        assertEquals("Board", text(activity, R.id.app_sub_cat));
        assertEquals("Chess against the phone or a friend.", text(activity, R.id.tv_short_desc));
        assertEquals("3.0", text(activity, R.id.app_version));
        assertEquals("Minimum\nAndroid 4.1", text(activity, R.id.tv_minimum));
        assertEquals("7.5 MB", text(activity, R.id.app_size));
        assertEquals("Installs\n1,000,000+", text(activity, R.id.tv_installs));
        assertEquals("Updated\n2020-06-30", text(activity, R.id.tv_updated));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownUnreadableOrMissingAnswerToasts() throws Exception {
        // StoreServer answers get-details.php for a package missing from catalog.txt with status
        // 200 and an empty body. The screen reports that as an app that does not exist.
        open("com.example.missing");
        waitFor(() -> ShadowToast.showedToast("Whoops :( This app does not exist\nPlease check back later !"));

        // Swaps the details path for the PNG file StoreServer serves from its folder. The screen
        // then receives image bytes instead of JSON and must report an unreadable answer.
        Helper.details_service = Helper.details_service.replace("get-details.php", "com.example.chess.png");
        open("com.example.chess");
        waitFor(() -> ShadowToast.showedToast("Unknown Server Response !"));

        // With the server stopped the connection itself fails, and both the progress bar and the
        // content must end up hidden.
        server.stop(0);
        ActivityDetails activity = open("com.example.chess");
        waitFor(() -> ShadowToast.showedToast("Oops :( Please check your internet connection"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollview).getVisibility());
    }

    @Test
    public void snippetOrShowMoreShowsTheDescription() throws Exception {
        String description = "Pocket Chess plays at ten levels, keeps your games and lets two players share one phone.";
        // Runs once for a click on the snippet and once for the show-more link. Each run opens a
        // fresh screen, since the first click already expands the text and hides the link.
        for (int id : new int[]{R.id.tv_short_desc, R.id.tv_show_more}) {
            ActivityDetails activity = openLoaded("com.example.chess");
            activity.findViewById(id).performClick();
            assertEquals(description, text(activity, R.id.tv_short_desc));
            assertEquals(View.GONE, activity.findViewById(R.id.tv_show_more).getVisibility());
        }
    }

    @Test
    public void downloadAsksPermissionThenSavesTheApk() throws Exception {
        ActivityDetails activity = openLoaded("com.example.chess");
        activity.findViewById(R.id.btn_download).performClick();
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        assertDownloadComplete("com.example.chess", "Pocket Chess");
    }

    @Test
    public void downloadCompletesAfterBack() throws Exception {
        // The permission is granted before the click, so no request comes up and the download
        // starts at once. Back then finishes the activity while the file is still being fetched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityDetails activity = openLoaded("com.example.chess");
        activity.findViewById(R.id.btn_download).performClick();
        activity.onBackPressed();
        assertDownloadComplete("com.example.chess", "Pocket Chess");
    }

    @Test
    public void downloadDeniedOrFailedToasts() throws Exception {
        ActivityDetails activity = openLoaded("com.example.chess");
        activity.findViewById(R.id.btn_download).performClick();
        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.showedToast("Whoops :( Permission Denied"));
        assertTrue(notifications().isEmpty());

        // a download cut off after part of the file: the part is deleted
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // Declares 100000 bytes but writes only 5000 before closing, so the client sees the
            // stream end early and the download fails partway.
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        cut.start();
        // The test expects the details screen to build its download URL from Helper.download_apk,
        // so only that request reaches the cutting server.
        Helper.download_apk = "http://127.0.0.1:" + cut.getAddress().getPort() + "/dl-apk.php?package=";
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_download).performClick();
        waitFor(() -> "Download Failed".equals(lastTitle()));
        assertTrue(ShadowToast.showedToast("Download Failed"));
        assertEquals(0, downloads().length);
        cut.stop(0);
    }

    @Test
    public void houseAdOpensDetailsOfItsApp() throws Exception {
        ActivityDetails activity = open("com.example.chess");
        waitFor(() -> activity.findViewById(R.id.ad_content).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.ad_download).performClick();
        // The ad's button starts another ActivityDetails for the advertised package instead of
        // downloading.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.notes", details.getStringExtra("package"));
    }
}

/*
 * Checks the look-up form hosted in MainActivity's frame layout. Each test types a package ID,
 * clicks fetch and waits on the main looper until the result fragment replaces the form. It then
 * inspects the success or fail layout, the back and retry buttons, and the download started from
 * the result screen. Failures come from stopping the local server or from pointing Helper.search
 * at a file that is not JSON.
 */
package net.talterio.apkbucketlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

public class LookUpTest extends StoreTest {
    MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void lookUp(String id) {
        ((EditText) activity.findViewById(R.id.et_id)).setText(id);
        activity.findViewById(R.id.btn_fetch).performClick();
    }

    /**
     * Idles the main looper first, so a pending fragment transaction is committed before the frame
     * layout is read.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void lookUpResult(String id) throws Exception {
        lookUp(id);
        waitFor(() -> shown() instanceof FragmentResult);
    }

    @Test
    public void knownIdShowsItsResultAndBackShowsTheForm() throws Exception {
        // Preset so the check below shows that the result screen adds exactly one to the counter
        // (1 to 2 here, 2 to 3 in the missing-ID test).
        Helper.screen_counter = 1;
        lookUpResult("com.example.notes");
        // Helper.serviceResult holds the search answer's text, which here includes StoreServer's
        // success flag.
        assertTrue(Helper.serviceResult.contains("\"success\":true"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_success).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_fail).getVisibility());
        assertEquals("Plain Notes", text(R.id.tv_name));
        assertEquals("2.4.1", text(R.id.tv_version));
        assertEquals("3.2 MB", text(R.id.tv_size));
        assertEquals(2, Helper.screen_counter);

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(shown() instanceof FragmentMain);
    }

    @Test
    public void emptyOrShortIdIsRefused() {
        EditText et_id = (EditText) activity.findViewById(R.id.et_id);
        // An ID made only of spaces counts as empty. Neither refusal disables the form or leaves
        // FragmentMain.
        lookUp("  ");
        assertEquals("Package ID is empty", et_id.getError());
        lookUp("abc");
        assertEquals("Package ID is too short", et_id.getError());
        assertTrue(et_id.isEnabled());
        assertTrue(shown() instanceof FragmentMain);
    }

    @Test
    public void serverDownToastsAndEnablesTheForm() throws Exception {
        // Stopped before the click, so the loading view shows at once. The failed connection must
        // then hide it, re-enable the form and keep FragmentMain.
        server.stop(0);
        lookUp("com.example.notes");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        waitFor(() -> ShadowToast.showedToast("Oops :( Please check your internet connection"));
        assertTrue(activity.findViewById(R.id.et_id).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_fetch).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertTrue(shown() instanceof FragmentMain);
    }

    @Test
    public void unknownIdShowsServerMessageAndRetryShowsTheForm() throws Exception {
        Helper.screen_counter = 2;
        // StoreServer answers an unknown package with success false and the message "No app found
        // for" plus the ID, which the fail layout shows unchanged.
        lookUpResult("com.example.missing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_success).getVisibility());
        assertEquals("No app found for com.example.missing", text(R.id.tv_message));
        assertEquals(3, Helper.screen_counter);

        activity.findViewById(R.id.btn_retry).performClick();
        assertTrue(shown() instanceof FragmentMain);
    }

    @Test
    public void unreadableAnswerShowsFailAndToast() throws Exception {
        // Makes the search URL ask for catalog.txt itself, which StoreServer returns as plain
        // text. The answer cannot be read as JSON, yet the result screen still opens in its fail
        // state.
        Helper.search = Helper.search.replace("downloader", "catalog.txt");
        lookUpResult("com.example.notes");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_success).getVisibility());
        assertTrue(ShadowToast.showedToast("Whoops Something happened  !"));
    }

    @Test
    public void downloadAsksPermissionThenSavesTheApk() throws Exception {
        lookUpResult("com.example.chess");
        activity.findViewById(R.id.btn_download).performClick();
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        assertDownloadComplete("com.example.chess", "Pocket Chess");
    }

    @Test
    public void downloadCompletesAfterBack() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lookUpResult("com.example.chess");
        // Ion's network thread waits until back has taken the result screen away, its exit animation included
        CountDownLatch gone = new CountDownLatch(1);
        // Posted ahead of the download, so this task holds Ion's server thread on the latch.
        Ion.getDefault(activity).getServer().post(() -> { try { gone.await(); } catch (InterruptedException e) { } });
        activity.findViewById(R.id.btn_download).performClick();
        activity.findViewById(R.id.btn_back).performClick();
        // Advances the paused main looper by a second, so back's fragment transaction and its exit
        // animation finish before the download can go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only now does the download request run, with the result fragment already removed, and it
        // must still complete.
        gone.countDown();
        assertDownloadComplete("com.example.chess", "Pocket Chess");
    }

    @Test
    public void downloadDeniedToasts() throws Exception {
        lookUpResult("com.example.chess");
        activity.findViewById(R.id.btn_download).performClick();
        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.showedToast("Whoops :( Permission Denied"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void failedDownloadNotifiesAndLeavesNoFile() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lookUpResult("com.example.chess");
        // The result's download link points at this same server, because StoreServer builds it
        // from the request's Host. Stopping the server therefore makes the download itself fail.
        server.stop(0);
        activity.findViewById(R.id.btn_download).performClick();
        waitFor(() -> "Download Failed".equals(lastTitle()));
        assertTrue(ShadowToast.showedToast("Download Failed"));
        assertEquals(0, downloads().length);
    }
}

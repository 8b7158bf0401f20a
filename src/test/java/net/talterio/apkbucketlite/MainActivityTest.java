/*
 * Starts MainActivity under Robolectric against the local server and checks the first screen: its
 * title, the look-up form, the banner view and the house ad panel. The panel is filled from
 * get-ads-new.php, or hidden when that answer is missing or unreadable.
 */
package net.talterio.apkbucketlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StoreTest {

    @Test
    public void startShowsTitleAndLookUpForm() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("  Sample Store", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof FragmentMain);
        assertTrue(activity.findViewById(R.id.et_id).isShown());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void houseAdShowsFirstAdAndOpensItsDetails() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View ad_content = activity.findViewById(R.id.ad_content);
        waitFor(() -> ad_content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_progress).getVisibility());
        assertEquals("Plain Notes", ((TextView) activity.findViewById(R.id.ad_name)).getText().toString());
        ImageView ad_rating = (ImageView) activity.findViewById(R.id.ad_rating);
        // getCreatedFromResId shows which drawable resource the rating image was set from; the
        // test expects stars4 for the first ad.
        assertEquals(R.drawable.stars4, shadowOf(ad_rating.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.ad_download).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.notes", details.getStringExtra("package"));
    }

    @Test
    public void noOrBadAdAnswerHidesThePanel() throws Exception {
        // Points the ads URL at catalog.txt, which StoreServer returns as plain text, so the ad
        // answer cannot be parsed.
        Helper.ads_service_new = Helper.ads_service_new.replace("get-ads-new.php", "catalog.txt");
        MainActivity bad = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> bad.findViewById(R.id.inner_ad).getVisibility() == View.GONE);

        // With no server the request fails to connect. The panel must hide, and its progress view
        // must not be left showing.
        server.stop(0);
        MainActivity none = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> none.findViewById(R.id.inner_ad).getVisibility() == View.GONE);
        assertEquals(View.GONE, none.findViewById(R.id.ad_progress).getVisibility());
    }
}

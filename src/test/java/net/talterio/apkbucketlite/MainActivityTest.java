package net.talterio.apkbucketlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}

/*
 * Hosts the fragment container and two ad areas: an AdMob banner and a custom ad whose details
 * come as JSON from Helper.ads_service_new. On first creation it places FragmentMain in the
 * container. When the activity is recreated, it leaves the restored fragment alone. The custom ad
 * fetch always hides its spinner, then parseJSONAd fills the name, icon and star image and wires a
 * button that opens ActivityDetails for the advertised package. Any fetch or parse failure hides
 * the ad panel instead.
 */
package net.talterio.apkbucketlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //initialize mobile ads
        MobileAds.initialize(getApplicationContext(), Helper.app_id);
        setupActionBar();
        loadAdMob();
        loadAd();
        // Non-null on recreation, when the fragment manager has already restored the previous
        // fragment, so replacing it would discard the current screen.
        if (savedInstanceState == null)
            showMainFragment();

    }

    private void showMainFragment() {
        android.support.v4.app.FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
        tx.replace(R.id.framelayout, new FragmentMain());
        tx.commit();
    }

    private void loadAdMob()
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void loadAd()
    {
        // The spinner is hidden whatever the outcome; a network error hides the ad block instead
        // of parsing.
        Ion.with(getApplicationContext())
                .load(Helper.ads_service_new)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideAdProgressBar();
                        if (e == null)
                            parseJSONAd(result);
                        else
                            hideAdContent();
                    }
                });
    }

    /**
     * getSupportActionBar() can return null when the theme has no action bar; the resulting
     * exception is swallowed so startup continues.
     */
    private void setupActionBar()
    {
        try{
            //only for appcompat
            ActionBar actionBar= getSupportActionBar();
            actionBar.setTitle("  " + Helper.app_name);
            actionBar.setIcon(R.drawable.ico_logo_50);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        catch(Exception ex){}
    }




    /**
     * Expects {"results":[{"name","package","icon","rating"},...]} and uses only the first
     * element. An empty string hides the content, then new JSONObject("") throws and the catch
     * hides it again. A missing "results" array gives null and ends in the same catch.
     */
    private void parseJSONAd(String result)
    {
        if(result.isEmpty())
            hideAdContent();
        try {

            JSONObject jsonResponse = new JSONObject(result );
            JSONArray jsonResults=jsonResponse.optJSONArray("results");

            String adname=jsonResults.getJSONObject(0).optString("name");
            final String adpackage=jsonResults.getJSONObject(0).optString("package");
            String adicon=jsonResults.getJSONObject(0).optString("icon");
            String adrating=jsonResults.getJSONObject(0).optString("rating");



            ImageView ad_icon=(ImageView)findViewById(R.id.ad_icon);
            ImageView ad_rating=(ImageView)findViewById(R.id.ad_rating);
            TextView tv_name=(TextView)findViewById(R.id.ad_name);
            Button ad_download=(Button)findViewById(R.id.ad_download);
            RelativeLayout ad_content=(RelativeLayout)findViewById(R.id.ad_content);

            tv_name.setText(adname);
            Ion.with(ad_icon).placeholder(R.mipmap.icon_grey).load(adicon);

            // A non-numeric rating throws NumberFormatException, which hides the whole ad. Mapping
            // examples: 5.0 gives stars5, 4.9 gives stars4 (five stars needs strictly above 4.9),
            // 3.5 gives stars3, 0.5 gives stars0.
            double rating=Double.parseDouble(adrating);
            //Stars
            if(rating>4.9)
                ad_rating.setImageResource(R.drawable.stars5);
            else if(rating>=4)
                ad_rating.setImageResource(R.drawable.stars4);
            else if(rating>=3)
                ad_rating.setImageResource(R.drawable.stars3);
            else if(rating>=2)
                ad_rating.setImageResource(R.drawable.stars2);
            else if(rating>=1)
                ad_rating.setImageResource(R.drawable.stars1);
            else
                ad_rating.setImageResource(R.drawable.stars0);



            ad_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the package identifies the app; the name extra is sent empty.
                    callDetailsActivity("",adpackage);
                }
            });

            //show content
            ad_content.setVisibility(View.VISIBLE);


        }
        catch (Exception e) {
            hideAdContent();
            Log.e("err",e.toString());
        }

    }

    /**
     * Hides the outer inner_ad block, which covers both the spinner area and ad_content.
     */
    public void hideAdContent()
    {
        findViewById(R.id.inner_ad).setVisibility(View.GONE);
    }
    public void hideAdProgressBar()
    {
        ProgressBar ad_progress=(ProgressBar)findViewById(R.id.ad_progress);
        ad_progress.setVisibility(View.GONE);
    }

    /**
     * Passes "name" and "package" as string extras for ActivityDetails to read.
     */
    public void callDetailsActivity(String name,String packageName)
    {
        Intent i=new Intent(MainActivity.this,ActivityDetails.class);
        i.putExtra("name",name);
        i.putExtra("package",packageName);
        startActivity(i);
    }
}

/*
 * Shows the details of one app whose package comes in the launching intent's extras, and lets the
 * user download its APK while a notification tracks progress. onCreate reads the extras, sets up
 * the action bar and views, then starts two separate Ion requests. The first fetches the details
 * JSON, fills the text fields and reveals the scroll view. The second fetches one promoted app and
 * shows it in an ad box. downloadApk needs the write-storage permission first; when it has to ask
 * for it, onRequestPermissionsResult calls downloadApk again once the permission is granted.
 */
package net.talterio.apkbucketlite;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityDetails extends AppCompatActivity {
    /**
     * Assigned in initViews and filled by parseJSON; tv_show_more is hidden once the full
     * description has been shown.
     */
    TextView tv_app_name, tv_app_subcat, tv_app_ver, tv_app_size, tv_app_short_desc, tv_app_min, tv_app_installs, tv_app_updated, tv_show_more;
    ImageView iv_icon, iv_rating;

    Button btn_submit_review;
    EditText et_review;

    /**
     * package_url and app_name come from the intent extras and are reused for the details and
     * download URLs, the file name and the retry intent; description is set by parseJSON and shown
     * only on request.
     */
    String package_url, from, description, app_name, download_link;

    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to the
     * storage request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 12345;

    BroadcastReceiver br;
    /**
     * Holds the most recently built download notification; it is rebuilt on every progress update.
     */
    Notification notification;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        getDataFromBundle();
        setupActionBar();
        initViews();

        callServiceToGetDetails();
        loadAd();
    }

    /**
     * Needs the intent to carry extras, since b is used without a null check; "package" and "name"
     * are read as strings.
     */
    private void getDataFromBundle() {
        Bundle b = getIntent().getExtras();
        package_url = b.getString("package");
        app_name = b.getString("name");
        from = b.getString("from", "bla");
    }


    private void setupActionBar() {
        // getSupportActionBar returns null when the theme has no action bar, so the catch logs
        // that case instead of crashing onCreate.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("App Details");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e("err", e.toString());
        }
    }

    private void initViews() {
        tv_app_name = (TextView) findViewById(R.id.app_name);
        tv_app_ver = (TextView) findViewById(R.id.app_version);
        tv_app_size = (TextView) findViewById(R.id.app_size);
        tv_app_subcat = (TextView) findViewById(R.id.app_sub_cat);
        tv_app_short_desc = (TextView) findViewById(R.id.tv_short_desc);

        tv_app_min = (TextView) findViewById(R.id.tv_minimum);
        tv_app_updated = (TextView) findViewById(R.id.tv_updated);
        tv_app_installs = (TextView) findViewById(R.id.tv_installs);

        tv_show_more = (TextView) findViewById(R.id.tv_show_more);

        iv_icon = (ImageView) findViewById(R.id.iv_icon);
    }


    /**
     * The request URL is Helper.details_service followed by the package. On success parseJSON
     * hides the spinner; on failure the spinner is hidden here and a connection toast is shown.
     */
    private void callServiceToGetDetails() {
        Ion.with(getApplicationContext())
                .load(Helper.details_service + package_url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            parseJSON(result);
                            Log.e("err", "success");
                        } else {
                            hideProgressBar();
                            Log.e("err", "exc" + e.toString());
                            Toast.makeText(getApplicationContext(), "Oops :( Please check your internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void parseJSON(String result) {
        // An empty body is treated as an unknown app: only the spinner is removed and the content
        // stays hidden.
        if (result.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Whoops :( This app does not exist\nPlease check back later !", Toast.LENGTH_LONG).show();
            hideProgressBar();
            return;
        }
        try {
            // optString gives an empty string for missing keys, so only a body that is not a JSON
            // object reaches the catch below.
            JSONObject jsonObject = new JSONObject(result);
            String id = jsonObject.optString("id");
            String pkg = jsonObject.optString("package");
            String name = jsonObject.optString("name");
            String main_cat = jsonObject.optString("main_cat");
            String sub_cat = jsonObject.optString("sub_cat");
            description = jsonObject.optString("description");
            String snippet = jsonObject.optString("snippet");
            String version = jsonObject.optString("version");
            String min_sdk = jsonObject.optString("min_sdk");
            String target_sdk = jsonObject.optString("target_sdk");
            String min_os = jsonObject.optString("min_os");
            String target_os = jsonObject.optString("target_os");

            download_link = jsonObject.optString("apk");
            String apk_size = jsonObject.optString("apk_size");
            String icon = jsonObject.optString("icon");
            String installs = jsonObject.optString("installs");
            String added = jsonObject.optString("added");
            String updated = jsonObject.optString("updated");
            String flags = jsonObject.optString("flags");
            String size = jsonObject.optString("size");

            tv_app_name.setText(name);
            tv_app_subcat.setText(sub_cat);
            tv_app_short_desc.setText(snippet);
            tv_app_ver.setText(version);

            // Each label sits above its value, e.g. installs "1000" is shown as "Installs" with
            // "1000" on the next line.
            tv_app_min.setText("Minimum\n" + min_os);
            tv_app_size.setText(size);
            tv_app_installs.setText("Installs\n" + installs);
            tv_app_updated.setText("Updated\n" + updated);

            // The icon loads asynchronously; the grey placeholder shows until it arrives.
            Ion.with(iv_icon)
                    .placeholder(R.mipmap.icon_grey)
                    .load(icon);

            // The scroll view appears only after every field is set, so a parse failure leaves it
            // hidden.
            showAllContent();

        } catch (Exception e) {
            Log.e("err", "p4 > " + e);
            Toast.makeText(getApplicationContext(), "Unknown Server Response !", Toast.LENGTH_SHORT).show();
        }

        // Reached after both success and the catch, so the spinner is removed whichever way
        // parsing ends.
        hideProgressBar();
    }

    private void showAllContent() {
        ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
        sv.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        final ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
        pb.setVisibility(View.GONE);
    }

    /**
     * Click handler for the download button; v is not used. Without the permission it only starts
     * the request and returns, and the grant callback calls it again.
     */
    public void downloadApk(View v) {

        if (checkWritePermission()) {
            final File file = createNewFile();

            final Random rand = new Random();
            // The random id keys this download's notification, so several downloads each update
            // their own notification. It is also the request code of the failure PendingIntent.
            final int id = rand.nextInt();

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());

            // Starts as an ongoing notification with a bar at 0 of 100 until the first progress
            // callback replaces the range.
            notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_download)
                    .setTicker("Starting Download")
                    .setContentTitle("Downloading")
                    .setContentText(app_name)
                    .setProgress(100, 0, false);
            notification = notificationBuilder.build();
            notificationManager.notify(id, notification);

            Toast.makeText(this, "Starting Download", Toast.LENGTH_SHORT).show();

            Log.e("err", "downlaod link \n" + Helper.download_apk + package_url);

            Ion.with(getApplicationContext())
                    .load(Helper.download_apk + package_url)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {

                            // Byte counts are cast to int for setProgress; for example, 2,500,000
                            // of 10,000,000 bytes shows a quarter-filled bar.
                            notificationBuilder.setProgress((int) total, (int) downloaded, false);
                            notification = notificationBuilder.build();
                            notificationManager.notify(id, notification);
                        }
                    })
                    .write(file)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e == null) {
                                // A progress of 0 of 0 removes the bar. Tapping the finished
                                // notification opens the intent Helper.returnInstallingIntent
                                // builds for the file, and auto-cancel then dismisses the
                                // notification.
                                notificationBuilder.setProgress(0, 0, false)
                                        .setSmallIcon(R.drawable.ic_tick)
                                        .setOngoing(false)
                                        .setContentTitle("Download Complete")
                                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, Helper.returnInstallingIntent(file), 0))
                                        .setAutoCancel(true)
                                        .setTicker("Download Complete");

                                Toast.makeText(ActivityDetails.this, "Download Complete", Toast.LENGTH_SHORT).show();

                                Helper.scanFile(file, ActivityDetails.this);
                            } else {
                                notificationBuilder.setProgress(0, 0, false)
                                        .setSmallIcon(R.drawable.ic_cross)
                                        .setOngoing(false)
                                        .setContentTitle("Download Failed")
                                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), id, returnThisClassIntent(), 0))
                                        .setAutoCancel(true)
                                        .setTicker("Download Failed");

                                Toast.makeText(ActivityDetails.this, "Download Failed", Toast.LENGTH_SHORT).show();

                                try {
                                    // Removes the partial file left by the failed download.
                                    file.delete();
                                } catch (Exception ex) {
                                    Log.e("err", e.toString());
                                }
                            }
                            // Both branches only change the builder; rebuilding and notifying with
                            // the same id replaces the progress notification in place.
                            notification = notificationBuilder.build();
                            notificationManager.notify(id, notification);
                        }
                    });
        }
    }

    /**
     * Carries the two extras getDataFromBundle reads; "from" is left out, so the new screen falls
     * back to its default.
     */
    private Intent returnThisClassIntent() {
        Intent i = new Intent(this, ActivityDetails.class);
        i.putExtra("package", package_url);
        i.putExtra("name", app_name);
        return i;
    }

    /**
     * Names the file after the app and the current time in milliseconds, so app "Notes" at time
     * 1234 gives Notes_1234.apk in the public Downloads folder. mkdirs makes sure the folder
     * exists before Ion writes into it; the file itself is created by the download.
     */
    private File createNewFile() {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(folder, app_name + "_" + timeStamp + ".apk");
        folder.mkdirs();

        return file;
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request, whose answer arrives in onRequestPermissionsResult under
     * PERMISSION_WRITE_EXTERNAL_STORAGE.
     */
    private Boolean checkWritePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_WRITE_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * Both this and showMore lead to the same expansion.
     */
    public void showDescription(View v) {
        openDescriptionText();
    }

    public void showMore(View v) {
        openDescriptionText();
    }

    /**
     * Swaps the snippet for the full description saved by parseJSON and hides the show-more link.
     */
    public void openDescriptionText() {
        tv_app_short_desc.setText(description);
        tv_show_more.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults means the request was cancelled, so it counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Retries the download now that it is allowed; the view passed in is ignored.
                    downloadApk(tv_app_name);

                } else {
                    Toast.makeText(getApplicationContext(), "Whoops :( Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Runs apart from the details request. The ad spinner is hidden however the request ends, and
     * a network error hides the ad box.
     */
    public void loadAd() {
        Ion.with(getApplicationContext())
                .load(Helper.ads_service_new)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideAdProgressBar();
                        if (e == null) {
                            parseJSONAd(result);
                        } else {
                            hideAdContent();
                        }
                    }
                });

    }

    private void parseJSONAd(String result) {
        if (result.isEmpty()) {
            hideAdContent();
        }

        try {

            JSONObject jsonResponse = new JSONObject(result);
            // Only the first entry of "results" is used; a missing or empty array throws, and the
            // catch hides the ad.
            JSONArray jsonResults = jsonResponse.optJSONArray("results");

            String adname = jsonResults.getJSONObject(0).optString("name");
            final String adpackage = jsonResults.getJSONObject(0).optString("package");
            String adicon = jsonResults.getJSONObject(0).optString("icon");
            String adrating = jsonResults.getJSONObject(0).optString("rating");

            ImageView ad_icon = (ImageView) findViewById(R.id.ad_icon);
            ImageView ad_rating = (ImageView) findViewById(R.id.ad_rating);
            TextView tv_name = (TextView) findViewById(R.id.ad_name);
            Button ad_download = (Button) findViewById(R.id.ad_download);

            RelativeLayout ad_content = (RelativeLayout) findViewById(R.id.ad_content);

            tv_name.setText(adname);

            Ion.with(ad_icon)
                    .placeholder(R.mipmap.icon_grey)
                    .load(adicon);


            // Maps the rating to a star image: only values above 4.9 get five stars, so 4.95 gives
            // stars5 while 4.9 gives stars4; 3.5 gives stars3 and 0.5 gives stars0. A rating that
            // does not parse throws, and the ad is hidden.
            double rating = Double.parseDouble(adrating);
            if (rating > 4.9) {
                ad_rating.setImageResource(R.drawable.stars5);
            } else if (rating >= 4.0) {
                ad_rating.setImageResource(R.drawable.stars4);
            } else if (rating >= 3.0) {
                ad_rating.setImageResource(R.drawable.stars3);
            } else if (rating >= 2.0) {
                ad_rating.setImageResource(R.drawable.stars2);
            } else if (rating >= 1.0) {
                ad_rating.setImageResource(R.drawable.stars1);
            } else {
                ad_rating.setImageResource(R.drawable.stars0);
            }
            // Opens another copy of this screen for the promoted package, with an empty name.
            ad_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ActivityDetails.this, ActivityDetails.class);
                    i.putExtra("name", "");
                    i.putExtra("package", adpackage);
                    startActivity(i);
                }
            });
            // The ad box appears only after all its views are filled.
            ad_content.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            hideAdContent();
            Log.e("err", e.toString());
        }
    }

    /**
     * Hides the inner_ad container, which covers failures that happen before ad_content is ever
     * shown.
     */
    public void hideAdContent() {
        findViewById(R.id.inner_ad).setVisibility(View.GONE);
    }

    public void hideAdProgressBar() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.ad_progress);
        pb.setVisibility(View.GONE);
    }

}

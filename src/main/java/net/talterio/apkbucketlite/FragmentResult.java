/*
 * Shows the result of an app lookup kept in Helper.serviceResult. It parses that JSON and fills
 * either the success panel (name, version, size, icon) or the failure panel with the server's
 * message. Retry and back swap this fragment for FragmentMain. Download first checks the storage
 * write permission, then streams the APK into the public Downloads folder through Ion while one
 * notification tracks its progress. parseJSON has to run before any download, because it sets
 * app_name and direct_download_link, which the download path reads. Each time the view is created,
 * a shared counter advances and every third creation requests an interstitial ad.
 */
package net.talterio.apkbucketlite;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

/**
 * Widgets are bound in onCreateView, and every later method assumes they are non-null.
 */
public class FragmentResult extends Fragment
{

    //api response data
    String direct_download_link, app_name;

    //widgets
    Button btn_download,btn_retry,btn_back;
    /**
     * parseJSON makes only one of these panels visible; its error path also hides ll_success.
     */
    LinearLayout ll_success,ll_fail;
    TextView tv_message,tv_name,tv_size,tv_version;
    ImageView iv_icon;

    //notification stuff
    Notification notification;

    //activity
    Activity thisActivity;

    public FragmentResult() {
        // Required empty public constructor
    }

    /**
     * Caches the first non-null getActivity() result in thisActivity, so later calls, including
     * those from async callbacks, reuse that Activity even after getActivity() would return null.
     * While getActivity() is still null, the field stays null and the next call tries again.
     */
    public Activity getActivityLocal()
    {
        try
        {
            if (thisActivity == null)
            {
                thisActivity = getActivity();
            }
        }
        catch (Exception e)
        {
            Log.e("err",e.toString());
            thisActivity = null;
        }
        return thisActivity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null parent means the container's layout params are not applied to the
        // root; the fragment manager attaches the returned view itself.
        ViewGroup rootView= (ViewGroup) inflater.inflate( R.layout.fragment_result,
                null);

        //initialize widgets
        tv_message=(TextView)rootView.findViewById(R.id.tv_message);
        btn_retry=(Button)rootView.findViewById(R.id.btn_retry);
        ll_fail=(LinearLayout)rootView.findViewById(R.id.ll_fail);
        ll_success=(LinearLayout)rootView.findViewById(R.id.ll_success);
        btn_download=(Button)rootView.findViewById(R.id.btn_download);
        btn_back=(Button)rootView.findViewById(R.id.btn_back);
        tv_name=(TextView)rootView.findViewById(R.id.tv_name);
        tv_size=(TextView)rootView.findViewById(R.id.tv_size);
        tv_version=(TextView)rootView.findViewById(R.id.tv_version);
        iv_icon=(ImageView)rootView.findViewById(R.id.iv_icon);

        //parse string and display result
        parseJSON(Helper.serviceResult);

        //ClickHandlers
        setOnClicks();

        //load interstitial
        loadInterstitial();
        return rootView;
    }

    /**
     * screen_counter is a static shared across every instance. Starting from 0, creations 1 and 2
     * skip the ad and creation 3 (3 % 3 == 0) requests one, then 6, 9 and so on.
     */
    private void loadInterstitial() {
        //increase count, if 3rd time, show interstitial
        Helper.screen_counter++;
        if(Helper.screen_counter%3==0)
        {
            // Declared final so the anonymous listener below can call show() on it.
            final InterstitialAd mInterstitialAd = new InterstitialAd(getActivityLocal());
            mInterstitialAd.setAdUnitId(Helper.interstitial_ad);
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            Log.e("err","requesting ad");

            // Only onAdLoaded acts: the ad is shown as soon as it arrives. The other callbacks
            // just log.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("err","Ad has been loaded !");
                    //show ad
                    mInterstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.e("err","ad failed");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.e("err","ad opened");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.e("err","ad left app");
                }
            });
        }
    }

    /**
     * Replaces whatever is in framelayout with a new FragmentMain. If the fragment is detached,
     * getActivity() can be null; the resulting exception is only logged and no navigation happens.
     */
    private void showFirstFragment() {
        try {
            android.support.v4.app.FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
            tx.setCustomAnimations(android.R.anim.fade_in,android.R.anim.slide_out_right);
            tx.replace(R.id.framelayout, new FragmentMain());
            tx.commit();
        }
        catch (Exception e)
        {
            Log.e("err",e.toString());
        }
    }

    /**
     * Retry and back do exactly the same thing: both return to FragmentMain.
     */
    private void setOnClicks()
    {
        //retry
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFirstFragment();
            }
        });
        
        //back
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showFirstFragment();

            }
        });

        //download
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                downloadApk();

            }
        });
    }

    /**
     * Expects
     * {"response":{"success","message","data":{"app_name","app_version","media":{"app_icon","apk":{"direct_download_link","size_in_mbs"}}}}}.
     * The opt* getters return defaults for missing keys, so a missing "success" reads as false and
     * shows the fail panel. A missing nested object yields null, and the NullPointerException on
     * the next access lands in the catch below. Malformed or empty input throws JSONException,
     * which ends up there too.
     */
    private void parseJSON(String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(result).optJSONObject("response");
            //get values
            Boolean success=jsonObject.optBoolean("success");
            String message=jsonObject.optString("message");

            // A missing key gives optBoolean false, so that case shows the failure panel with
            // whatever message was read, possibly empty.
            if(success)
            {
                ll_success.setVisibility(View.VISIBLE);

                //item found,get data
                JSONObject jsonData =jsonObject.optJSONObject("data");
                app_name=jsonData.optString("app_name");
                String app_version=jsonData.optString("app_version");
                JSONObject jsonMedia=jsonData.optJSONObject("media");
                String icon=jsonMedia.optString("app_icon");
                JSONObject jsonApk=jsonMedia.optJSONObject("apk");
                // Kept in fields rather than locals because downloadApk and createNewFile read
                // them later, on button click.
                direct_download_link=jsonApk.optString("direct_download_link");
                String size_in_mbs=jsonApk.optString("size_in_mbs");

                //set values
                tv_name.setText(app_name);
                tv_version.setText(app_version);
                tv_size.setText(size_in_mbs);
                // Ion loads the icon asynchronously and shows the grey placeholder until it
                // arrives.
                Ion.with(iv_icon).placeholder(R.mipmap.icon_grey).load(icon);



            }
            else
            {
                //item not found
                ll_fail.setVisibility(View.VISIBLE);
                tv_message.setText(message);
            }
        }
        catch(Exception e)
        {
            // The success panel may already be visible if parsing failed partway through the data
            // block, so it is hidden again before the fail panel is shown. The toast has its own
            // try because getActivityLocal() can return null.
            Log.e("err","p4 > " + e);
            try {
                //Show Fail Layout
                ll_success.setVisibility(View.GONE);
                ll_fail.setVisibility(View.VISIBLE);
                Toast.makeText(getActivityLocal().getApplicationContext(), "Whoops Something happened  !", Toast.LENGTH_SHORT).show();
            }catch (Exception ex){ex.printStackTrace();}

        }

    }

    /**
     * Builds, but does not create, a file in the public Downloads directory; Ion's write step
     * creates it later. The regex replaces '/', '\\' and NUL in app_name with '_', and a
     * millisecond timestamp keeps repeated downloads of the same app from overwriting each other.
     * Example: "A/B" at 1700000000000 becomes "A_B_1700000000000.apk". mkdirs ensures the
     * directory exists before writing.
     */
    private File createNewFile() {
        String time=String.valueOf(System.currentTimeMillis());
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String fileName = this.app_name.replaceAll("[/\\\\\\x00]", "_");
        final File file = new File(path, fileName + "_" + time +".apk");
        path.mkdirs();
        return file;
    }

    /**
     * Request code that onRequestPermissionsResult matches to know the reply belongs to this
     * request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE= 111;

    /**
     * Returns true only if the permission is already granted. Otherwise it fires an asynchronous
     * request and returns false, so the caller stops for now. The fragment's own
     * requestPermissions routes the answer to this fragment's onRequestPermissionsResult.
     */
    private Boolean checkWritePermission()
    {
        Boolean havePermission=false;
        // Here, getActivityLocal() is the current activity
        if (ContextCompat.checkSelfPermission(getActivityLocal().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, request it
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        else
            havePermission=true;
        return havePermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Any other request code falls through and is ignored.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, go to next steps
                    downloadApk();
                } else {
                    // permission denied
                    Toast.makeText(getActivityLocal().getApplicationContext(), "Whoops :( Permission Denied",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * On the first attempt without permission this does nothing and relies on
     * onRequestPermissionsResult to call it again once permission is granted. With permission, it
     * posts an ongoing notification, downloads to the file, and then turns the same notification
     * into a success or failure message.
     */
    public void downloadApk()
    {
        if(checkWritePermission())
        {
            //permit granted, carry on
            // Get the File reference of the file we want to write to
            final File file = createNewFile();
            // Create an id for this download's notification
            Random rand = new Random();
            // A random id gives each download its own notification slot, so starting a second
            // download does not overwrite the first one's progress.
            final int id = rand.nextInt();

            // Get the NotificationManager
            final NotificationManager manager = (NotificationManager) getActivityLocal().getSystemService(Context.NOTIFICATION_SERVICE);
            // Create a builder for the notification using getApplicationContext()
            final Notification.Builder builder = new Notification.Builder(getActivityLocal().getApplicationContext());
            // Ongoing keeps the notification from being swiped away mid-download; the bar starts
            // at 0 of 100 until the first progress callback replaces the maximum.
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_download)
                    .setTicker("Starting Download")
                    .setContentTitle("Downloading")
                    .setContentText(app_name)
                    .setProgress(100, 0, false);
            // Notify that the download is starting
            notification = builder.build();
            manager.notify(id, notification);
            // Trigger a Toast
            Toast.makeText(getActivityLocal(), "Starting Download", Toast.LENGTH_SHORT).show();

            Log.e("err","downlaod link \n" + direct_download_link );


            // Uses the application context for the request, with a 10 × 60 × 1000 = 600000 ms
            // (ten-minute) timeout.
            Ion.with(getActivityLocal().getApplicationContext())
                    .load(direct_download_link)
                            // set your socket timeout for the request
                    .setTimeout(10 * 60 * 1000)
                            // update the notification with the progress
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {

                            // The bar's maximum becomes the byte total, so for a total of 5242880
                            // and 1048576 downloaded it shows 20%. The same id means each notify
                            // replaces the notification instead of adding a new one.
                            builder.setProgress((int)total, (int)downloaded, false);
                            // Post the notification
                            notification = builder.build();
                            manager.notify(id, notification);

                            Log.e("err",downloaded + " / " + total );
                        }
                    })
                            // write to a file
                    .write(file)
                            // run a callback on completion
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            // On success the progress bar is removed (max 0), the icon becomes a
                            // tick, and the notification stops being ongoing. Tapping it launches
                            // the installer intent from Helper and auto-cancel dismisses it. The
                            // file is then broadcast for media scanning.
                            if (e == null) {

                                builder.setProgress(0, 0, false)
                                        .setSmallIcon(R.drawable.ic_tick)
                                        .setOngoing(false)
                                        .setContentTitle("Download Complete")
                                        .setContentIntent(PendingIntent.getActivity(getActivityLocal().getApplicationContext(), 0,Helper.returnInstallingIntent(file) , 0 ))
                                        .setAutoCancel(true)
                                        .setTicker("Download Complete");

                                //show toast
                                Toast.makeText(getActivityLocal(),"Download Complete",Toast.LENGTH_SHORT).show();

                                //scan apk
                                Helper.scanFile(file,getActivityLocal());
                            }
                            else
                            {
                                // On failure, tapping the notification opens MainActivity, and the
                                // partial file is deleted.
                                builder.setProgress(0, 0, false)
                                        .setSmallIcon(R.drawable.ic_cross)
                                        .setOngoing(false)
                                        .setContentTitle("Download Failed")
                                        .setContentIntent(PendingIntent.getActivity(getActivityLocal().getApplicationContext(), 0, returnThisClassIntent() , 0 ))
                                        .setAutoCancel(true)
                                        .setTicker("Download Failed");

                                //show toast
                                Toast.makeText(getActivityLocal(),"Download Failed",Toast.LENGTH_SHORT).show();

                                //delete file
                                try
                                {
                                    file.delete();
                                }
                                catch (Exception ex){Log.e("err",e.toString());}
                            }

                            // Notify after everything else
                            notification = builder.build();
                            manager.notify(id, notification);
                        }
                    });

        }

    }

    /**
     * Explicit intent for MainActivity, used as the tap target of the failed-download
     * notification.
     */
    private Intent returnThisClassIntent()
    {
        Intent intent=new Intent(getActivityLocal(),MainActivity.class);
        return intent;
    }


}

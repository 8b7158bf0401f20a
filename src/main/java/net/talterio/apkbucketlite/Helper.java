/*
 * Central static holder for app-wide configuration: service endpoints, ad unit ids, app name,
 * version and about text. It also holds two pieces of shared mutable state: serviceResult, the
 * JSON text that FragmentResult parses, and screen_counter, which paces interstitial ads. Two
 * helpers build the APK installer intent and send a media-scan broadcast for a downloaded file.
 */
package net.talterio.apkbucketlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class Helper {
    //services
    public static String ads_service_new="https://app.sample.example/get-ads-new.php";
    /**
     * Ends with an open query parameter, so a package name is appended to form the full request.
     */
    public static String details_service="https://app.sample.example/get-details.php?package=";
    public static String download_apk="https://app.sample.example/dl-apk.php?package=";
    public static String search="https://api.store.example/downloader?id=";

    //admob stuff
    public static String app_id="ca-app-pub-0000000000000000~0000000000";
    public static String banner_id="ca-app-pub-0000000000000000/0000000000";
    public static String interstitial_ad="ca-app-pub-0000000000000000/1111111111";

    //app information
    public static String package_name="net.talterio.apkbucketlite";
    public static String app_name="Sample Store";
    public static double version=1.0;
    public static String about_text="\n" +
            "Sample Store is a for-profit Android apps store where you can download free apps and games for your Android devices. In addition to our app, you can visit https://store.example on your Internet browser to download apps and games to your PC in APK form as well as you can get in touch with us through the support channels.\n";

    //global holder
    public static String serviceResult="";


    public static Intent returnInstallingIntent(File file)
    {
        Intent intent=null;
        try
        {
            intent=new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch (Exception e)
        {
            Log.e("err",e.toString());
            intent=null;
        }
        return intent;
    }

    /**
     * Broadcasts the file so the media scanner indexes it and it shows up in file browsers; errors
     * are only logged.
     */
    public static void scanFile(File path,Activity activity)
    {
        try
        {

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(path));
            activity.sendBroadcast(mediaScanIntent);

        }
        catch (Exception e){Log.e("err",e.toString());}
    }

    /**
     * Incremented once per FragmentResult view creation; every multiple of 3 triggers an
     * interstitial.
     */
    public static int screen_counter=0;//for showing ads


}

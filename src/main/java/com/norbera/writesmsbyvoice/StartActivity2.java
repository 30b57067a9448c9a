/*
 * Start screen that asks for storage, contacts, call and camera permissions on Android M and
 * later, registers the app once with a remote service when online, and shows a grid of other apps
 * taken from a cached JSON response. onCreate keeps a "gm" flag in SharedPreferences, wires the
 * start, rate and share buttons, then calls checkSplashTime. checkSplashTime reads the cached
 * fetch time and either renders the cached list through loadAppList or calls fetchSplashData. The
 * fetch callback stores the body and a new time, then calls checkSplashTime again, which now finds
 * the cache fresh. The parsed list lives in static lists read by the grid's click handler, and
 * loadAppList also copies link and ad fields into static AppConfig values that WebActivity reads.
 */
package com.norbera.writesmsbyvoice;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.AppGridAdapter;
import data.AppRegisterTask;
import data.PreferenceHelper;
import remote.AppConfig;
import remote.RemoteFetcher;

public class StartActivity2 extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parallel lists, one entry per app, where index i in each list describes the same app; they
     * are static, so they outlive the activity and are cleared before each refill.
     */
    public static ArrayList<String> iconUrls = new ArrayList<String>();
    public static ArrayList<String> appNames = new ArrayList<String>();
    public static ArrayList<String> appLinks = new ArrayList<String>();
    public static ArrayList<String> bannerUrls = new ArrayList<String>();
    static SharedPreferences.Editor prefsEditor;
    static SharedPreferences prefs;
    int launchCount = 0;
    int unusedCount = 0;
    GridView moreAppsGrid;
    Uri marketUri;
    /**
     * Stored registration flag: "0" means the register task has not been started yet, "1" means it
     * has.
     */
    String gmFlag;
    ImageView rateButton;
    ImageView shareButton;
    private ImageView startButton;
    private PreferenceHelper preferenceHelper;
    private long elapsedMillis = 0; // والذي يمثل المدة بالميلي ثانية
    /**
     * Whole hours since the last stored fetch time, truncated toward zero; it drives the six-hour
     * cache rule in checkSplashTime.
     */
    private int elapsedHours = 0;

    /**
     * Set by the fetch callback once any response arrives; loadAppList fetches again only while
     * this is still false.
     */
    private boolean retried = false;

    public boolean hasData = true;
    /**
     * True for two seconds after an offline back press, so a second press in that window exits.
     */
    boolean exitPending = false;

    /**
     * Returns true below M without touching the list; otherwise a missing permission is added to
     * the list, and false is returned only when it is missing and no rationale should be shown,
     * while a granted permission returns true.
     */
    private boolean collectMissingPermission(List<String> permissions, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion >= Build.VERSION_CODES.M) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissionsRequest = new ArrayList<>();
                List<String> errorMsg = new ArrayList<>();
                if (!collectMissingPermission(permissionsRequest, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    errorMsg.add("Read Storage");
                }
                if (!collectMissingPermission(permissionsRequest, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    errorMsg.add("Read Storage");
                }
                if (!collectMissingPermission(permissionsRequest, android.Manifest.permission.READ_CONTACTS)) {
                    errorMsg.add("Telephony");
                }
                if (!collectMissingPermission(permissionsRequest, android.Manifest.permission.CALL_PHONE)) {
                    errorMsg.add("Telephony");
                }
                if (!collectMissingPermission(permissionsRequest, android.Manifest.permission.CAMERA)) {
                    errorMsg.add("camera");
                }

                if (permissionsRequest.size() > 0) {
                    // Code 124 is matched by onRequestPermissionsResult, which closes the screen
                    // if either storage permission is refused.
                    requestPermissions(permissionsRequest.toArray(new String[permissionsRequest.size()]), 124);
                }
            }
        }

        // The preferences file is named after the package and shared by all launches.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        gmFlag = prefs.getString("gm", "");
        // First launch with no stored flag writes "0"; commit is synchronous, so the reread below
        // already sees it.
        if ((launchCount == 0) && (gmFlag.equals(""))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gm", "0");
            editor.commit();
            gmFlag = prefs.getString("gm", "");
        }

        // Registration runs only when online and while the flag is "0"; the flag becomes "1" as
        // soon as the task is started, not when it finishes, so later launches skip it whatever
        // its result.
        if (isOnline()) {
            try {
                if (gmFlag.equals("0")) {
                    new AppRegisterTask(getApplicationContext()).execute(getString(R.string.app_name));
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("gm", "1");
                    prefsEditor.commit();
                }
            } catch (Exception e) {
            }
        }
        // preferenceHelper and moreAppsGrid must be set before checkSplashTime, which reads the
        // cache and wires the grid.
        preferenceHelper = PreferenceHelper.getInstance(this);

        moreAppsGrid = (GridView) findViewById(R.id.grid_More_Apps);

        rateButton = (ImageView) findViewById(R.id.m_rate);
        rateButton.setOnClickListener(this);

        shareButton = (ImageView) findViewById(R.id.m_share);
        shareButton.setOnClickListener(this);

        startButton = (ImageView) findViewById(R.id.t_start);
        startButton.setOnClickListener(this);
        checkSplashTime();

    }

    /**
     * The network call runs off the main thread; a 200 response body and a timestamp are cached,
     * then checkSplashTime runs again on that callback's thread.
     */
    private void fetchSplashData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request path is the fixed prefix joined with this app's key.
                String splash1Url = "main_2/" + AppConfig.appKey;
                RemoteFetcher.fetch(splash1Url, new RemoteFetcher.ResponseCallback() {
                    @Override
                    public void onResponse(int code, String body) {
                        System.out.println("Response-" + body);
                        System.out.println("Code-" + code);
                        retried = true;

                        // Only a 200 body replaces the cache; any response restarts the six-hour
                        // window, so an error keeps the earlier list for that time.
                        if (code == 200) {
                            preferenceHelper.put("splash1_json", body);
                        }
                        // Must use the same pattern that checkSplashTime parses, or the stored
                        // time could not be read back.
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        String formattedDate = df.format(c.getTime());
                        preferenceHelper.put("time_of_get_app_splash", formattedDate);

                        // The time just stored is now, so the elapsed hours come out 0 and this
                        // call goes straight to loadAppList on the callback's thread.
                        checkSplashTime();
                    }
                });
            }
        }).start();
    }

    private void checkSplashTime() {

        Calendar cal = Calendar.getInstance();

        // Formatting and reparsing the current time drops milliseconds, so both dates share
        // one-second precision.
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentTime = f.format(cal.getTime());

        Date startTime;
        Date endTime;

        // If no time has been stored yet, or it cannot be parsed, the catch sets elapsedHours to
        // 0, the list counts as fresh, and loadAppList then fetches because the cache is empty and
        // retried is false.
        String json1timeGet = preferenceHelper.get("time_of_get_app_splash");

        try {
            startTime = f.parse(currentTime); // تحويل النص إلى Date
            endTime = f.parse(json1timeGet); // تحويل النص إلى Date

            // حساب الفرق بالميلي ثانية
            elapsedMillis = startTime.getTime() - endTime.getTime();

            // تحويل الفرق إلى ساعات
            elapsedHours = (int) (elapsedMillis / (1000 * 60 * 60));
        } catch (Exception e) {
            e.printStackTrace();
            elapsedHours = 0;
        }
        // && binds tighter than ||, so the cache is used when it is under six hours old or when
        // offline; a gap of minus one hour or more, from a clock set back, fails the range and
        // refetches.
        if (elapsedHours >= 0 && elapsedHours < 6 || !isOnline()) {

            loadAppList();
        } else {
            fetchSplashData();
        }
    }

    private void loadAppList() {
        // Raw body of the last 200 response, written by fetchSplashData.
        String jsonStr = preferenceHelper.get("splash1_json");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject responseObj = new JSONObject(jsonStr);

                // Each field overwrites its AppConfig value only when non-empty; optString yields
                // an empty string for a missing key, so absent fields keep whatever AppConfig held
                // before.
                if (responseObj.optString("ac_link") != null && !TextUtils.isEmpty(responseObj.optString("ac_link"))) {
                    AppConfig.acLink = responseObj.optString("ac_link");
                }
                if (responseObj.optString("privacy_link") != null && !TextUtils.isEmpty(responseObj.optString("privacy_link"))) {
                    AppConfig.privacyLink = responseObj.optString("privacy_link");
                }
                if (responseObj.optString("banner_ad") != null && !TextUtils.isEmpty(responseObj.optString("banner_ad"))) {
                    // Image fields hold file names and are turned into full URLs by prefixing the
                    // media base path.
                    AppConfig.bannerAd = "http://appcatalog.example/media/images/" + responseObj.optString("banner_ad");
                }
                if (responseObj.optString("banner_link") != null && !TextUtils.isEmpty(responseObj.optString("banner_link"))) {
                    AppConfig.bannerLink = responseObj.optString("banner_link");
                }
                if (responseObj.optString("fullscr_ad") != null && !TextUtils.isEmpty(responseObj.optString("fullscr_ad"))) {
                    AppConfig.fullscrAd = "http://appcatalog.example/media/images/" + responseObj.optString("fullscr_ad");
                }
                if (responseObj.optString("fullscr_link") != null && !TextUtils.isEmpty(responseObj.optString("fullscr_link"))) {
                    AppConfig.fullscrLink = responseObj.optString("fullscr_link");
                }

                // A missing "data" key throws JSONException; the catch below skips the grid, but
                // the click listener is still set.
                JSONArray apps = responseObj.getJSONArray("data");
                if (apps.length() != 0) {
                    hasData = true;
                    // Clearing first keeps a second load, such as cache then fresh fetch, from
                    // duplicating entries.
                    iconUrls.clear();
                    appNames.clear();
                    appLinks.clear();
                    bannerUrls.clear();

                    for (int x = 0; x < apps.length(); x++) {
                        JSONObject object = apps.getJSONObject(x);
                        // getString throws on any missing field, which stops parsing at that app;
                        // the lists keep the apps added before it and no adapter is set.
                        String appName = object.getString("application_name");
                        String appLink = object.getString("application_link");
                        String icon = object.getString("icon");
                        String banner = object.getString("banner");

                        System.out.println("photo_name -" + appName);
                        System.out.println("photo_link -" + appLink);
                        System.out.println("photo_icon -" + icon);
                        String icon_url = "http://appcatalog.example/media/images/" + icon;
                        iconUrls.add(icon_url);
                        appNames.add(appName);
                        appLinks.add(appLink);
                        bannerUrls.add("http://appcatalog.example/media/images/" + banner);
                    }
                    final AppGridAdapter appsGridAdapter = new AppGridAdapter(this, appLinks, iconUrls, appNames);
                    // loadAppList can run on the fetch thread, so the adapter is attached on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moreAppsGrid.setAdapter(appsGridAdapter);
                        }
                    });
                } else {
                    // retried is set once a response arrives, so an empty "data" array or an
                    // empty cache fetches again only once.
                    if (!retried) {

                        fetchSplashData();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!retried) {
            // Empty cache: fetch once, unless a response has already arrived.
            fetchSplashData();
        }

        moreAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position,
                                    long id) {
                // Positions past the list length wrap around, for example 5 links and position 12
                // give 12 - 5*2 = 2.
                if (position / appLinks.size() > 0) {
                    position -= appLinks.size() * (position / appLinks.size());
                    marketUri = Uri.parse(appLinks.get(position));
                }

                marketUri = Uri.parse(appLinks.get(position));

                // Opens the stored link with whatever app handles it; if none does, a toast is
                // shown instead of crashing.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            StartActivity2.this,
                            "You don't have Google Play installed",
                            Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network counts as offline, and a connecting network already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so back from MainActivity does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {

        // A cached exit payload or a live connection sends back presses to BackActivity instead of
        // exiting.
        if (!TextUtils.isEmpty(preferenceHelper.get("exit_json")) || isOnline()) {
            startActivity(new Intent(this, com.norbera.writesmsbyvoice.BackActivity.class));
            finish();
        } else {
            if (exitPending) {
                super.onBackPressed();
                return;
            }

            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread, so the reset runs there two seconds later
            // and ends the double-press window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.t_start:
                openMainActivity();
                break;
            case R.id.m_rate:
                if (isOnline()) {
                    // Points the store at this app's own listing, built from the package name.
                    Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(StartActivity2.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(StartActivity2.this, "Chek Your Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.m_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_TEXT, AppConfig.shareText);
                // Each press inserts a new copy of the banner bitmap into the media store and
                // shares its content URI together with the share text.
                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),
                        BitmapFactory.decodeResource(getResources(), R.drawable.banner), null, null));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Image using"));
                break;
            case R.id.m_privacy:
                // WebActivity loads AppConfig.privacyLink, which loadAppList may have replaced
                // from the cached response.
                startActivity(new Intent(this, WebActivity.class));
                break;

        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {

            case 124: {
                // Both storage entries start at 0, which equals PERMISSION_GRANTED, so a storage
                // permission left out of the request because it was already granted counts as
                // granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Only the two storage permissions decide here; refusing contacts, call or camera
                // leaves the screen open.
                if (perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Toast.makeText(getApplicationContext(), "My App cannot run without Storage Permissions.\nRelaunch My App or allow permissions in Applications Settings",

                                Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
                break;
            }

            // Code 1: a grant opens MainActivity; a refusal asks again for read storage while it
            // is still missing, with code 1 again, so the answer comes back to this case.
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMainActivity();

                } else {
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                1);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

/*
 * Shows a grid of other apps listed by a remote JSON feed, and an exit dialog on back press.
 * onCreate calls shouldShowExitApps, which measures whole hours since the fetch time saved in
 * PreferenceHelper and then either calls showExitApps on the cached JSON or calls fetchExitApps.
 * The fetch runs on a new thread, saves the body and the time, then calls shouldShowExitApps
 * again, which now sees a fresh time and shows the list. showExitApps fills three static lists
 * kept in step by index and posts a new AppGridAdapter to the grid on the UI thread. In the exit
 * dialog, the fourth and fifth face images open the store page, No opens StartActivity2, and Yes
 * calls finishAffinity.
 */
package com.norbera.writesmsbyvoice;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.AppGridAdapter;
import data.PreferenceHelper;
import remote.AppConfig;
import remote.RemoteFetcher;

public class BackActivity
        extends AppCompatActivity
{
    /**
     * Entry i of iconUrls, appNames and appLinks describes the same app; the lists are static, so
     * their contents outlive this activity and are shared by every instance.
     */
    public static ArrayList<String> iconUrls;
    public static ArrayList<String> appNames;
    public static ArrayList<String> appLinks;
    /**
     * Link of the most recently clicked grid item.
     */
    private Uri selectedUri;
    GridView gridView;
    private PreferenceHelper prefs;
    /**
     * Set once a fetch response arrives; stops showExitApps from fetching again when the cached
     * list or array is empty.
     */
    private boolean exitDataLoaded;
    private boolean exitPending;
    /**
     * Whole hours between the saved fetch time and now, truncated toward zero by integer division.
     */
    private int hoursSinceExit;

    static {
        BackActivity.iconUrls = new ArrayList<String>();
        BackActivity.appNames = new ArrayList<String>();
        BackActivity.appLinks = new ArrayList<String>();
    }

    public BackActivity() {
        this.exitDataLoaded = false;
        // Both flags start false, so the first empty cache seen by this instance triggers a fetch.
        this.exitPending = false;
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline here; a network that is still connecting counts as available.
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Fetches the list on a new thread. The body is stored when the status code is 200, the time
     * always, then shouldShowExitApps runs again; the timestamp just written makes the age 0 hours,
     * so that call shows the list instead of fetching again.
     */
    private void fetchExitApps() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The request path is the fixed exit_2 prefix followed by AppConfig.appKey.
                RemoteFetcher.fetch("exit_2/" + AppConfig.appKey, new RemoteFetcher.ResponseCallback() {
                    @Override
                    public final void onResponse(final int code, final String body) {
                        exitDataLoaded = true;
                        System.out.println("Response-" + body);
                        System.out.println("Code-" + code);
                        if (code == 200) {
                            // A non-200 response leaves the previously cached JSON in place.
                            prefs.put("exit_json", body);
                        }
                        // The time is written even when the code is not 200, so a failed fetch is
                        // not retried until six hours pass; its pattern matches the one
                        // shouldShowExitApps parses.
                        prefs.put("time_of_get_app_EXIT", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
                        shouldShowExitApps();
                    }
                });
            }
        }).start();
    }

    private void shouldShowExitApps() {
        final Calendar instance = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Now is formatted and then parsed back with the same pattern as the saved time, so both
        // values lose their milliseconds the same way before subtracting.
        final String now = simpleDateFormat.format(instance.getTime());
        final String savedTime = prefs.get("time_of_get_app_EXIT");
        try {
            // Example: saved 03:00:00 and now 10:30:00 on the same day gives 27,000,000 ms /
            // 3,600,000 = 7 hours, so the network check and a fetch follow. A saved time more than
            // an hour in the future gives a negative value, which also skips the cached branch.
            this.hoursSinceExit = (int)((simpleDateFormat.parse(now).getTime() - simpleDateFormat.parse(savedTime).getTime()) / DateUtils.HOUR_IN_MILLIS);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // With no saved time or one that does not parse, 0 hours sends control to
            // showExitApps, which fetches if the cache is empty; this is the first-run path.
            this.hoursSinceExit = 0;
        }
        // Cached list is reused for six hours, or whenever there is no network
        if (this.hoursSinceExit >= 0 && this.hoursSinceExit < 6) {
            this.showExitApps();
            return;
        }
        if (!this.isNetworkAvailable()) {
            this.showExitApps();
            return;
        }
        this.fetchExitApps();
    }

    /**
     * Rebuilds the three static lists from the cached JSON's data array. An empty string or an
     * empty array triggers a fetch only if no response has arrived yet. An entry missing
     * any of the three keys throws JSONException, leaving the lists partly refilled and the
     * adapter unchanged.
     */
    private void showExitApps() {
        final String exitJson = prefs.get("exit_json");
        if (!TextUtils.isEmpty(exitJson)) {
            try {
                final JSONArray jsonArray = new JSONObject(exitJson).getJSONArray("data");
                if (jsonArray.length() > 0) {
                    // The lists are cleared only after a non-empty array is parsed, so an empty
                    // array keeps the previous entries in the static lists.
                    BackActivity.iconUrls.clear();
                    BackActivity.appNames.clear();
                    BackActivity.appLinks.clear();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String appName = jsonObject.getString("application_name");
                        final String appLink = jsonObject.getString("application_link");
                        final String icon = jsonObject.getString("icon");
                        System.out.println("photo_name -" + appName);
                        System.out.println("photo_link -" + appLink);
                        System.out.println("photo_icon -" + icon);
                        // Only the icon file name comes from the JSON; a fixed image base address
                        // is put in front of it.
                        BackActivity.iconUrls.add("http://appcatalog.example/images/" + icon);
                        BackActivity.appNames.add(appName);
                        BackActivity.appLinks.add(appLink);
                    }
                    final AppGridAdapter adapter = new AppGridAdapter(this, BackActivity.appLinks, BackActivity.iconUrls, BackActivity.appNames);
                    // setAdapter is posted to the UI thread because showExitApps can also run from
                    // the fetch callback.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            BackActivity.this.gridView.setAdapter(adapter);
                        }
                    });
                }
                else if (!this.exitDataLoaded) {
                    this.fetchExitApps();
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        else if (!this.exitDataLoaded) {
            this.fetchExitApps();
        }
        // The listener is replaced on each call and reads the static lists at click time, so it
        // sees whatever the last showExitApps stored.
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
                final int size = BackActivity.appLinks.size();
                // Positions past the end of the list wrap around to it
                if (position / size > 0) {
                    position -= BackActivity.appLinks.size() * (position / BackActivity.appLinks.size());
                    selectedUri = Uri.parse(BackActivity.appLinks.get(position));
                }
                selectedUri = Uri.parse(BackActivity.appLinks.get(position));
                final Intent intent = new Intent("android.intent.action.VIEW", selectedUri);
                try {
                    BackActivity.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    // Shown when no installed app can handle the link.
                    Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A new dialog is built on each back press; the superclass is not called, so the activity
        // closes only through the Yes or No buttons.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        // Tapping outside the dialog cancels it and leaves the activity open.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.backdlg);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        final Button yesButton = (Button)dialog.findViewById(R.id.btn_yes);
        final Button noButton = (Button)dialog.findViewById(R.id.btn_no);
        final ImageView imageView = (ImageView)dialog.findViewById(R.id.smile_1);
        final ImageView imageView2 = (ImageView)dialog.findViewById(R.id.smile_2);
        final ImageView imageView3 = (ImageView)dialog.findViewById(R.id.smile_3);
        final ImageView imageView4 = (ImageView)dialog.findViewById(R.id.smile_4);
        final ImageView imageView5 = (ImageView)dialog.findViewById(R.id.smile_5);
        // Each face click shows the filled image for that face and every face before it, and the
        // plain image for later faces; tapping the third, for example, gives f1, f2, f3, d4, d5.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                imageView.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f1));
                imageView2.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d2));
                imageView3.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d3));
                imageView4.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d4));
                imageView5.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d5));
            }
        });
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                imageView2.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f2));
                imageView.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f1));
                imageView3.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d3));
                imageView4.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d4));
                imageView5.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d5));
            }
        });
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                imageView3.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f3));
                imageView.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f1));
                imageView2.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f2));
                imageView4.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d4));
                imageView5.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d5));
                // The third face only thanks the user and opens nothing.
                Toast.makeText(BackActivity.this, "Thank You For given Review..", Toast.LENGTH_LONG).show();
            }
        });
        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                imageView4.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f4));
                imageView.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f1));
                imageView2.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f2));
                imageView3.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f3));
                imageView5.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.d5));
                // The fourth and fifth faces open this app's own store page, built from
                // getPackageName; if no app handles it, a toast is shown.
                final Uri parse = Uri.parse("market://details?id=" + BackActivity.this.getPackageName());
                final Intent intent = new Intent("android.intent.action.VIEW", parse);
                try {
                    BackActivity.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        imageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                imageView5.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f5));
                imageView.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f1));
                imageView2.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f2));
                imageView4.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f4));
                imageView3.setImageDrawable(BackActivity.this.getResources().getDrawable(R.drawable.f3));
                final Uri parse = Uri.parse("market://details?id=" + BackActivity.this.getPackageName());
                final Intent intent = new Intent("android.intent.action.VIEW", parse);
                try {
                    BackActivity.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        // No keeps the app running: it opens StartActivity2 and finishes this screen.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                dialog.cancel();
                final Intent intent = new Intent(BackActivity.this, StartActivity2.class);
                BackActivity.this.startActivity(intent);
                BackActivity.this.finish();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                dialog.dismiss();
                // finishAffinity finishes this activity and the ones below it in the task that
                // share its affinity.
                BackActivity.this.finishAffinity();
            }
        });
        dialog.show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_back);
        // Passing the fullscreen flag as both value and mask changes only that bit.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // prefs and gridView must be set before shouldShowExitApps runs, because it and
        // showExitApps use both straight away.
        this.prefs = PreferenceHelper.getInstance(this);
        this.gridView = (GridView)this.findViewById(R.id.gvAppList);
        this.shouldShowExitApps();
    }

    @Override
    public void onResume() {
        // Only calls the superclass; the list is not refreshed on resume.
        super.onResume();
    }
}

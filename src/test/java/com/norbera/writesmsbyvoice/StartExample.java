package com.norbera.writesmsbyvoice;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import remote.AppConfig;

/**
 * The app's start on this machine: launches StartActivity2 as the launcher does, hosted by
 * Robolectric, against the catalog server at -Dcatalog.url, and prints what the start screen shows.
 * A plain test run leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppConfig.apiHost = System.getProperty("catalog.url", AppConfig.apiHost);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity2 activity = Robolectric.buildActivity(StartActivity2.class, launcher).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_More_Apps);
        TestCatalog.waitFor(() -> grid.getAdapter() != null);

        System.out.println("== " + activity.getString(R.string.app_name) + " (catalog " + AppConfig.apiHost + ")");
        System.out.println("More apps:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvAppName);
            System.out.println("  " + name.getText() + "  ->  " + grid.getAdapter().getItem(i));
        }
        System.out.println("Buttons: Rate, Share, Start, Privacy");
        System.out.println("privacy link: " + AppConfig.privacyLink);
        System.out.println("ac link: " + AppConfig.acLink);
        System.out.println("banner: " + AppConfig.bannerAd + "  ->  " + AppConfig.bannerLink);
    }
}

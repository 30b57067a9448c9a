/*
 * Robolectric tests of the launcher screen, run against TestCatalog. They cover the startup
 * permission request, the one-time install registration tracked by the gm preference, and fetching
 * and caching the main catalog under splash1_json with its fetch time. They also cover when a
 * cached catalog is fetched again, how catalog settings update AppConfig, grid clicks, the menu
 * buttons and where back leads online and offline. setUp seeds a default reply and a young cache,
 * which tests override as needed.
 */
package com.norbera.writesmsbyvoice;

import static com.norbera.writesmsbyvoice.TestCatalog.catalog;
import static com.norbera.writesmsbyvoice.TestCatalog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import data.PreferenceHelper;
import remote.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartActivity2Test {

    /**
     * The catalog path the start screen requests.
     */
    private static final String MAIN = "main_2/" + AppConfig.appKey;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = PreferenceHelper.getInstance(app);
    private TestCatalog server;

    @Before
    public void setUp() throws Exception {
        server = new TestCatalog();
        server.bodies.put(MAIN, catalog("\"privacy_link\":\"http://p/1\"", "Alpha", "Beta"));
        // A known value, so a test can tell whether a catalog changed the privacy link.
        AppConfig.privacyLink = "http://p/0";
        // A young cache, so that screens opened for other jobs fetch nothing in the background.
        cache(catalog("", "Alpha", "Beta"), 1);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private StartActivity2 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that this activity is the manifest's launcher, then starts it with that intent.
        assertEquals(StartActivity2.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity2.class, launcher).setup().get();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void goOffline() {
        // With no active network, the activity counts as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private void cache(String body, long hoursAgo) {
        TestCatalog.cache("splash1_json", "time_of_get_app_splash", body, hoursAgo);
    }

    private static GridView grid(StartActivity2 activity) {
        return (GridView) activity.findViewById(R.id.grid_More_Apps);
    }

    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tvAppName)).getText().toString();
    }

    private static Intent started(StartActivity2 activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void permissionsAreAskedOnceAndDeniedStorageCloses() {
        StartActivity2 activity = launch();
        // A single request with code 124 must ask for at least the contacts and camera
        // permissions.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA)));

        // A denied storage result makes the screen toast and finish.
        activity.onRequestPermissionsResult(124, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("My App cannot run without Storage"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstOnlineLaunchRegistersOnce() throws Exception {
        launch();
        // The first online launch registers once, with the app name URL-encoded so its space
        // becomes +, and sets gm to 1. A second launch sends no further register request.
        waitFor(() -> server.count("register_2/" + AppConfig.appKey + "?app_name=Voice+SMS") == 1);
        assertEquals("1", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("gm", ""));

        launch();
        Thread.sleep(300);
        assertEquals(1, server.count("register_2/"));
    }

    @Test
    public void offlineLaunchRegistersLater() throws Exception {
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        goOffline();
        launch();
        // Offline, registration is skipped and gm stays 0, so the next online launch registers.
        assertEquals("0", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("gm", ""));

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        launch();
        waitFor(() -> server.count("register_2/") == 1);
    }

    @Test
    public void catalogIsFetchedStoredAndShown() throws Exception {
        // An empty cache written just now still forces a fetch. The reply fills the grid,
        // overwrites privacyLink and is stored as received, all from one request.
        cache("", 0);
        StartActivity2 activity = launch();
        waitFor(() -> grid(activity).getAdapter() != null);
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals("Beta", cell(grid(activity), 1));
        assertEquals("http://p/1", AppConfig.privacyLink);
        assertEquals(server.bodies.get(MAIN), prefs.get("splash1_json"));
        assertEquals(1, server.count(MAIN));
    }

    @Test
    public void cacheUnderSixHoursIsShownWithoutRequest() throws Exception {
        // Age decides the refetch: a 5-hour cache is shown with no request, while a 6-hour one is
        // fetched again and overwritten.
        cache(catalog("", "Cached"), 5);
        StartActivity2 activity = launch();
        assertEquals("Cached", cell(grid(activity), 0));
        Thread.sleep(300);
        assertEquals(0, server.count(MAIN));
    }

    @Test
    public void cacheOfSixHoursIsFetchedAgainAndOverwritten() throws Exception {
        cache(catalog("", "Old"), 6);
        StartActivity2 activity = launch();
        waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getCount() == 2);
        assertEquals(server.bodies.get(MAIN), prefs.get("splash1_json"));
    }

    @Test
    public void offlineShowsOldCacheWithoutRequest() throws Exception {
        // Offline, even a 7-hour cache is shown and nothing is requested.
        cache(catalog("", "Old"), 7);
        goOffline();
        assertEquals("Old", cell(grid(launch()), 0));
        assertEquals(0, server.count(MAIN));
    }

    @Test
    public void emptyCatalogOrBodyIsFetchedOnceMoreNotForever() throws Exception {
        // An empty app list and an empty body each cause one fetch, and the reply does not start
        // another within the pause.
        for (String body : new String[] {catalog(""), ""}) {
            server.requests.clear();
            server.bodies.put(MAIN, body);
            cache(body, 0);
            launch();
            waitFor(() -> server.count(MAIN) == 1);
            Thread.sleep(500);
            assertEquals(1, server.count(MAIN));
        }
    }

    @Test
    public void failedConnectionKeepsCache() throws Exception {
        String old = catalog("", "Old");
        cache(old, 7);
        String time = prefs.get("time_of_get_app_splash");
        // Closing the server makes the connection fail. RemoteFetcher then makes no callback, so
        // the old body and its time stay.
        server.close();
        launch();
        Thread.sleep(500);
        assertEquals(old, prefs.get("splash1_json"));
        assertEquals(time, prefs.get("time_of_get_app_splash"));
    }

    @Test
    public void missingOrEmptySettingsKeepEarlierValues() throws Exception {
        AppConfig.acLink = "http://ac/0";
        // An empty privacy_link leaves the earlier value, while a non-empty ac_link replaces it.
        // Both come from a young cache, with no request.
        cache(catalog("\"privacy_link\":\"\",\"ac_link\":\"http://ac/1\"", "A"), 1);
        launch();
        assertEquals("http://p/0", AppConfig.privacyLink);
        assertEquals("http://ac/1", AppConfig.acLink);
    }

    @Test
    public void gridItemOpensItsLinkOrToasts() throws Exception {
        StartActivity2 activity = launch();
        grid(activity).performItemClick(null, 1, 1);
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=Beta"), view.getData());

        // With activity checking on, the store intent for Alpha resolves nowhere, so the click
        // toasts.
        shadowOf(app).checkActivities(true);
        grid(activity).performItemClick(null, 0, 0);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startOpensComposeScreenAndCloses() {
        StartActivity2 activity = launch();
        // Start opens the compose screen and closes this one.
        activity.findViewById(R.id.t_start).performClick();
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensStoreOnlineAndToastsOffline() {
        StartActivity2 activity = launch();
        activity.findViewById(R.id.m_rate).performClick();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), started(activity).getData());

        // Offline, rate toasts instead of opening the store.
        goOffline();
        activity.findViewById(R.id.m_rate).performClick();
        assertEquals("Chek Your Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsBannerWithShareText() {
        StartActivity2 activity = launch();
        activity.findViewById(R.id.m_share).performClick();
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppConfig.shareText, share.getStringExtra(Intent.EXTRA_TEXT));
        // The shared intent carries shareText and an attached stream.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backOpensExitScreenOnline() {
        StartActivity2 activity = launch();
        // Online, back opens the exit screen and finishes.
        activity.onBackPressed();
        assertEquals(BackActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOfflineWithoutExitListAsksTwice() {
        goOffline();
        StartActivity2 activity = launch();
        // Offline with no cached exit list, the first back only toasts and the second finishes.
        // Once exit_json holds even an empty list, back opens the exit screen.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        prefs.put("exit_json", catalog(""));
        StartActivity2 cached = launch();
        cached.onBackPressed();
        assertEquals(BackActivity.class.getName(), started(cached).getComponent().getClassName());
    }

    @Test
    public void privacyOpensWebPage() {
        StartActivity2 activity = launch();
        // The privacy item opens WebActivity.
        activity.findViewById(R.id.m_privacy).performClick();
        assertEquals(WebActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}

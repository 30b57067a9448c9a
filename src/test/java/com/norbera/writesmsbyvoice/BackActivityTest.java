/*
 * Robolectric tests of the exit screen, run against TestCatalog, whose bodies map sets the reply
 * for each path and whose count tells how often a path was requested. They check that the exit
 * list is fetched and kept under exit_json and that a young cache skips the request. They also
 * check that grid clicks open the store or toast, and what the back-press rating dialog and its
 * yes and no buttons do.
 */
package com.norbera.writesmsbyvoice;

import static com.norbera.writesmsbyvoice.TestCatalog.catalog;
import static com.norbera.writesmsbyvoice.TestCatalog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.PreferenceHelper;
import remote.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class BackActivityTest {

    private static final String EXIT = "exit_2/" + AppConfig.appKey;
    /**
     * The three arrays share one index per face. DIM[0] is never read: assertFaces always gets a k
     * of at least 1, so face 1 is always expected lit.
     */
    private static final int[] FACES = {R.id.smile_1, R.id.smile_2, R.id.smile_3, R.id.smile_4, R.id.smile_5};
    private static final int[] LIT = {R.drawable.f1, R.drawable.f2, R.drawable.f3, R.drawable.f4, R.drawable.f5};
    private static final int[] DIM = {0, R.drawable.d2, R.drawable.d3, R.drawable.d4, R.drawable.d5};
    /**
     * Reads the same app_catalog preferences the activity writes, so tests can see what it cached.
     */
    private final PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    private TestCatalog server;

    @Before
    public void setUp() throws Exception {
        server = new TestCatalog();
        // Default reply with three apps; tests that seed a young cache never request it.
        server.bodies.put(EXIT, catalog("", "Gamma", "Delta", "Omega"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Seeds the exit cache keys with a body of the given age in hours.
     */
    private void cache(String body, long hoursAgo) {
        TestCatalog.cache("exit_json", "time_of_get_app_EXIT", body, hoursAgo);
    }

    private static BackActivity launch() {
        return Robolectric.buildActivity(BackActivity.class).setup().get();
    }

    private static GridView grid(BackActivity activity) {
        return (GridView) activity.findViewById(R.id.gvAppList);
    }

    /** Opens the rating dialog and taps face k (1 to 5); returns the dialog. */
    private static Dialog rate(BackActivity activity, int k) {
        // The back press opens the rating dialog instead of leaving. FACES[k - 1] is the view for
        // rating k.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(FACES[k - 1]).performClick();
        return dialog;
    }

    private static void assertFaces(Dialog dialog, int k) {
        for (int i = 0; i < 5; i++) {
            ImageView face = (ImageView) dialog.findViewById(FACES[i]);
            // Compares the resource id each face's drawable was created from. Faces 1 to k must be
            // lit and the rest dim: for k = 3, faces 1 to 3 use f1 to f3, and faces 4 and 5 use d4
            // and d5.
            assertEquals("face " + (i + 1), i < k ? LIT[i] : DIM[i], shadowOf(face.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void exitAppsAreFetchedStoredAndShown() throws Exception {
        BackActivity activity = launch();
        // The fetch runs in the background, so poll until the grid has an adapter.
        waitFor(() -> grid(activity).getAdapter() != null);
        GridView grid = grid(activity);
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 holds the second name passed to catalog, Delta.
        assertEquals("Delta", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tvAppName)).getText().toString());
        // The reply body is stored exactly as received.
        assertEquals(server.bodies.get(EXIT), prefs.get("exit_json"));
    }

    @Test
    public void youngCacheIsShownWithoutRequest() throws Exception {
        cache(catalog("", "Cached"), 5);
        assertEquals(1, grid(launch()).getAdapter().getCount());
        // A 5-hour cache is shown at once. The pause gives any background request time to arrive
        // before the test checks that none did.
        Thread.sleep(300);
        assertEquals(0, server.count(EXIT));
    }

    @Test
    public void emptyListOrBodyIsFetchedOnceNotAgainAfterResponse() throws Exception {
        // Runs once for an empty app list and once for an empty body, each cached just now, so the
        // activity must fetch. Exactly one request is expected, and the pause shows the reply does
        // not trigger another.
        for (String body : new String[] {catalog(""), ""}) {
            server.requests.clear();
            server.bodies.put(EXIT, body);
            cache(body, 0);
            launch();
            waitFor(() -> server.count(EXIT) == 1);
            Thread.sleep(500);
            assertEquals(1, server.count(EXIT));
        }
    }

    @Test
    public void gridItemOpensItsLinkOrToasts() {
        cache(catalog("", "Gamma", "Delta"), 1);
        BackActivity activity = launch();
        grid(activity).performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=Gamma"), view.getData());

        // With activity checking on, an intent that no activity resolves makes startActivity fail,
        // so the click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid(activity).performItemClick(null, 1, 1);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowRatingLightsFacesUpToIt() {
        cache(catalog("", "Gamma"), 1);
        BackActivity activity = launch();
        // Ratings 2 and 3 start no activity; the thanks toast is checked after rating 3.
        assertFaces(rate(activity, 2), 2);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFaces(rate(activity, 3), 3);
        assertEquals("Thank You For given Review..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void highRatingOpensStoreOrToasts() {
        cache(catalog("", "Gamma"), 1);
        BackActivity activity = launch();
        assertFaces(rate(activity, 5), 5);
        // Rating 5 opens the store page for this app's own package. Rating 4, with activity
        // checking on, toasts instead.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFaces(rate(activity, 4), 4);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noReturnsToStartAndYesLeaves() {
        cache(catalog("", "Gamma"), 1);
        BackActivity activity = launch();
        activity.onBackPressed();
        // No leads back to the start screen and finishes. Yes only finishes, which is checked on a
        // second instance.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(StartActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        BackActivity other = launch();
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(other.isFinishing());
    }
}

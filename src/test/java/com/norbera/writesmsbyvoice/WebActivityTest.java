/*
 * Starts WebActivity under Robolectric and checks that it loads AppConfig.privacyLink with
 * JavaScript on, keeps web links in the view, hands mailto and tel links off, shows load errors as
 * a toast and finishes on back.
 */
package com.norbera.writesmsbyvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import remote.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void privacyPageLoadsAndKeepsWebLinks() {
        AppConfig.privacyLink = "http://p/policy";
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.wvPrivacyPolicy);
        assertEquals("http://p/policy", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // false means the WebView loads the link itself, so no activity is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://p/terms"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@p"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:a@p"), mail.getData());
        // From here startActivity throws when no activity resolves, so the tel: call returning
        // true shows the link still counts as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the toast shows the description text.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net down", "http://p/policy");
        assertEquals("net down", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Walks the about screens from the top screen. It checks the version strings shown, that the user
 * licence agreement row opens a WebViewActivity loading the URI from its string resource, and that
 * the licences screen opens titled pages holding the Apache and JSON licence texts. Each step goes
 * through click, which waits, clicks a view by id and returns whatever activity AppRun reports in
 * front, so every assertion is made on the screen the click brought up.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionsThePagesAndTheLicenceTexts() {
        AppRun.installGMix();
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        run.idle(3000);
        Activity about = click(run, run.front(), R.id.layout_about);
        assertEquals(AboutActivity.class, about.getClass());
        String texts = AppRun.texts(about.getWindow().getDecorView());
        // Both version strings must appear somewhere in the screen's combined text; passing that
        // text as the message shows the whole screen when the check fails.
        assertTrue(texts, texts.contains("2.2.4(0414A)") && texts.contains("1.0"));

        Activity page = click(run, about, R.id.button_user_licence_agreement);
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("User licence agreement", page.getTitle().toString());
        assertEquals(page.getString(R.string.uri_user_licence_agreement),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.finish();

        Activity licenses = click(run, about, R.id.button_licenses);
        assertEquals(AboutLicensesActivity.class, licenses.getClass());
        Activity apache = click(run, licenses, R.id.button_show_apache_license);
        assertEquals("Apache license", apache.getTitle().toString());
        texts = AppRun.texts(apache.getWindow().getDecorView());
        // The expected text keeps the licence heading's long run of spaces, so it matches only if
        // the shown text keeps them unchanged.
        assertTrue(texts, texts.contains("Apache License\n                           Version 2.0, January 2004"));
        apache.finish();
        Activity json = click(run, licenses, R.id.button_show_json_license);
        assertEquals("JSON License", json.getTitle().toString());
        texts = AppRun.texts(json.getWindow().getDecorView());
        assertTrue(texts, texts.contains("The Software shall be used for Good, not Evil."));
    }

    /** Clicks the row on the screen (a second after its last start) and returns the screen in front. */
    private static Activity click(AppRun aRun, Activity aScreen, int aId) {
        aRun.idle(1000);
        aScreen.findViewById(aId).performClick();
        aRun.idle(500);
        return aRun.front();
    }
}

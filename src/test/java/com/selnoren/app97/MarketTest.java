/*
 * Checks which store link the market intents of Market225523 and Market225524 start, depending on
 * the device manufacturer and on which URIs an installed app resolves. installAppFor registers one
 * resolving activity per VIEW URI, checkActivities makes unresolved starts fail, and nextStarted
 * pops started intents in order.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        shadowApp.checkActivities(true); // an intent no app takes throws, as on a device
    }

    /**
     * Registers an activity for a VIEW intent with exactly this URI; a VIEW intent with any other
     * URI stays unresolved.
     */
    private void installAppFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Returns null when nothing was started, which the toast case relies on.
     */
    private String nextStarted() {
        Intent intent = shadowApp.getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void googleMarketLinkThenWebLinkWhenNoStoreAppTakesIt() {
        // With only the web URI resolvable, runIntent falls back to it.
        installAppFor("http://play.google.com/store/apps/details?id=com.selnoren.app97");
        new Market225523().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.selnoren.app97", nextStarted());

        // Once the market: URI resolves too, it wins over the web URI, which is still registered
        // from the step above.
        installAppFor("market://details?id=com.selnoren.app97");
        new Market225523().runIntent(app);
        assertEquals("market://details?id=com.selnoren.app97", nextStarted());
    }

    @Test
    public void amazonLinkOrToastForSublinkWithoutId() {
        // The manufacturer set on ShadowBuild changes which link runIntent builds.
        ShadowBuild.setManufacturer("Amazon");
        installAppFor("amzn://apps/android?p=com.selnoren.app97");
        new Market225523().runIntent(app);
        assertEquals("amzn://apps/android?p=com.selnoren.app97", nextStarted());

        // Market225524 starts nothing here and shows the unable_to_open_market_link toast instead.
        new Market225524().runIntent(app);
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungGalaxyStorePage() {
        // Another manufacturer value leads to that store's https detail page.
        ShadowBuild.setManufacturer("samsung");
        installAppFor("https://galaxystore.samsung.com/detail/com.selnoren.app97");
        new Market225523().runIntent(app);
        assertEquals("https://galaxystore.samsung.com/detail/com.selnoren.app97", nextStarted());
    }
}

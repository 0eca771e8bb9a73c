/*
 * Tests two things: the helper's show with a runnable, and the static receiver that
 * InterstitialHelperBase registers for player state broadcasts. The receiver test sends broadcasts
 * through sendState and reads the static fields awaitingItem and currentItem, which outlive a
 * single test, so the receiver is unregistered in finally.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    @Test
    public void showWithoutAdRunsPendingActionOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous Runnable count its runs.
        final int[] runs = {0};
        // A freshly created helper's show must return false and still run the action, exactly
        // once.
        assertFalse(new InterstitialHelper().show(activity, new Runnable() {
            public void run() {
                runs[0]++;
            }
        }));
        assertEquals(1, runs[0]);
    }

    /**
     * Sends a state broadcast carrying the state's enum name and an AudioItem whose title marks
     * it, then idles the main looper so the receiver handles it before the next call.
     */
    private static void sendState(Application app, AudioService.PlayerState state, String title) {
        app.sendBroadcast(new Intent("com.selnoren.app97.broadcast.STATE_CHANGED")
                .putExtra("com.selnoren.app97.extra.STATE", state.name())
                .putExtra("com.selnoren.app97.extra.CURRENT_ITEM", new AudioItem("u", title, "", AudioItem.Source.URL)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiverKeepsItemOfFirstPauseAfterAwaitingItem() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.register(app);
        try {
            // With awaitingItem set, the expected result is the item of the first Paused
            // broadcast: the Playing one before it and the Paused one after it must not end up in
            // currentItem.
            InterstitialHelperBase.awaitingItem = true;
            sendState(app, AudioService.PlayerState.Playing, "playing");
            sendState(app, AudioService.PlayerState.Paused, "first");
            sendState(app, AudioService.PlayerState.Paused, "second");
            assertEquals("first", InterstitialHelperBase.currentItem.title);
        } finally {
            InterstitialHelperBase.unregister(app);
        }
    }
}

/*
 * Runs Robolectric tests on the game activity: its full-screen WebView, its options menu, its
 * count timer and its start ad. StandInAdServer is started once per class and its host is put in
 * the appsponsorsdk.host property, so every bid goes to that local server. Loads send bids on
 * background threads and post their results to the main looper, which Robolectric runs only when
 * asked. idleUntil therefore sleeps and idles that looper in turns until a condition holds.
 * lastBid and the latest dialog are read after waiting, since both are set only after a bid is
 * answered.
 */
package com.ralnobex.games.bubblepuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;

import com.tordetec.appsponsorsdk.PopupAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BubblepuzzleActivityTest {
    @BeforeClass
    public static void startAdServer() throws Exception {
        // Set in @BeforeClass so it is in place before any test creates the activity and its ad
        // sends a bid.
        System.setProperty("appsponsorsdk.host", StandInAdServer.start());
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds: the sleep gives the network thread time,
        // and idle() runs whatever it has posted, such as the result of a load.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition one last time, so the caller can assert on whether it held in time.
        return done.getAsBoolean();
    }

    private BubblepuzzleActivity startWithAd() throws InterruptedException {
        BubblepuzzleActivity game = Robolectric.setupActivity(BubblepuzzleActivity.class);
        // The tests treat tordeTecLoaded reaching 1 as the start ad being up.
        assertTrue(idleUntil(() -> game.tordeTecLoaded == 1));
        return game;
    }

    @Test
    public void gameScreenLoadsTheGameFullScreen() throws Exception {
        BubblepuzzleActivity game = Robolectric.setupActivity(BubblepuzzleActivity.class);
        WebView web = game.findViewById(R.id.webview);
        assertEquals("file:///android_asset/bubble_puzzle_na.swf", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getPluginsEnabled());
        assertEquals(Color.BLACK, shadowOf(web).getBackgroundColor());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        byte[] swf = game.getAssets().open("bubble_puzzle_na.swf").readAllBytes();
        // Reads the asset itself, so the test fails if the file is missing or does not start with
        // the FWS signature.
        assertEquals("FWS", new String(swf, 0, 3, "US-ASCII"));
    }

    @Test
    public void exitItemFinishesAndOtherItemsAreNotHandled() {
        BubblepuzzleActivity game = Robolectric.setupActivity(BubblepuzzleActivity.class);
        Menu menu = new RoboMenu(game);
        assertTrue(game.onCreateOptionsMenu(menu));
        assertEquals("EXIT", menu.getItem(0).getTitle().toString());
        // An item id the menu does not handle returns false and must not finish the activity.
        assertFalse(game.onOptionsItemSelected(new RoboMenuItem(1)));
        assertFalse(game.isFinishing());
        assertTrue(game.onOptionsItemSelected(menu.getItem(0)));
        assertTrue(game.isFinishing());
    }

    @Test
    public void startAdIsBidForAndShownOnTheAdScreen() throws Exception {
        startWithAd();
        // The first load for this zone in the test sends session depth "1".
        assertEquals("YOUR_TORDETEC_ZONE_ID", StandInAdServer.lastBid.getString("zid"));
        assertEquals("1", StandInAdServer.lastBid.getString("sd"));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        WebView adView = ad.findViewById(R.id.manage_webview);
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("Ad for zone YOUR_TORDETEC_ZONE_ID"));
    }

    @Test
    public void backKeepsTheGameAndRequestsAnotherAd() throws Exception {
        BubblepuzzleActivity game = startWithAd();
        Dialog first = ShadowDialog.getLatestDialog();
        game.onBackPressed();
        // Back on the game starts another load; a new latest dialog shows its ad has been shown.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != first));
        assertFalse(game.isFinishing());
        // The second load for the same zone raises the depth to "2".
        assertEquals("2", StandInAdServer.lastBid.getString("sd"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Timer.schedule throws IllegalStateException on a cancelled timer, so the probe tells whether
     * a timer is cancelled. On a live timer it leaves a no-op task 60 s away that never runs
     * during the test.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() { public void run() {} }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void countTimerIsStoppedWhenReplacedByBackAndAtDestroy() {
        ActivityController<BubblepuzzleActivity> controller = Robolectric.buildActivity(BubblepuzzleActivity.class).setup();
        BubblepuzzleActivity game = controller.get();
        Timer first = game.timer;
        game.onBackPressed();
        // Back replaces the timer: the old one must be cancelled and the new one live, and destroy
        // must cancel the current one.
        assertTrue(cancelled(first));
        assertFalse(cancelled(game.timer));
        controller.pause().stop().destroy();
        assertTrue(cancelled(game.timer));
    }

    @Test
    public void closeButtonAndBackCloseTheAdScreen() throws Exception {
        BubblepuzzleActivity game = startWithAd();
        List<PopupAd.PopupAdListener.DisappearReason> heard = new ArrayList<>();
        // Installed after the start ad is up, so only the close and back events below are
        // recorded.
        game.popupAd.setPopupAdListener(new QuietListener() {
            @Override
            public void willDisappear(PopupAd.PopupAdListener.DisappearReason reason) {
                heard.add(reason);
            }
        });
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.manage_close_button).performClick();
        assertFalse(ad.isShowing());
        // isReady stays false after closing because shown is cleared only by the next successful
        // load.
        assertFalse(game.popupAd.isReady());

        game.popupAd.presentAd();
        Dialog again = ShadowDialog.getLatestDialog();
        // presentAd builds a new Dialog from the cached HTML each time.
        assertNotSame(ad, again);
        again.onBackPressed();
        // The close click reports at once, but the cancel listener is reached through a message on
        // the main looper, so the looper must run before both reasons are heard.
        assertTrue(idleUntil(() -> heard.size() == 2));
        assertFalse(again.isShowing());
        assertEquals(List.of(PopupAd.PopupAdListener.DisappearReason.CLOSE_BUTTON,
                PopupAd.PopupAdListener.DisappearReason.BACK_BUTTON), heard);
    }

    /** A listener whose methods do nothing, for tests to override. */
    public static class QuietListener implements PopupAd.PopupAdListener {
        public void didCacheInterstitial() {}
        public void onRewardedAdFinished() {}
        public void popoverDidFailToLoadWithError(Exception e) {}
        public void willAppear() {}
        public void willDisappear(DisappearReason reason) {}
    }
}

package com.ralnobex.games.bubblepuzzle;

import adserver.StandInAdServer;
import android.app.Dialog;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not part of the test suite: launches the game in Robolectric, the Android host here,
 * with the stand-in ad server on this machine, runs the main looper until the start ad is up
 * (ten seconds at most) and prints what the screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // This must be set before setupActivity, because the activity sends its bid while
        // starting.
        System.setProperty("appsponsorsdk.host", StandInAdServer.start());
        BubblepuzzleActivity game = Robolectric.setupActivity(BubblepuzzleActivity.class);
        // The result is kept rather than asserted, so the game screen is printed even when no ad
        // arrives.
        boolean adUp = BubblepuzzleActivityTest.idleUntil(() -> game.tordeTecLoaded == 1);
        WebView web = game.mWebView;
        System.out.println("== " + game.getTitle() + " ==");
        System.out.println("Game screen: WebView loading " + Shadows.shadowOf(web).getLastLoadedUrl());
        // %08X prints the ARGB colour as eight hex digits; black prints as FF000000.
        System.out.printf("  JavaScript %s, plugins %s, background #%08X, full screen %s%n",
                web.getSettings().getJavaScriptEnabled(), web.getSettings().getPluginsEnabled(),
                Shadows.shadowOf(web).getBackgroundColor(),
                (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Dialog ad = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown.
        if (!adUp || ad == null) {
            System.out.println("Ad screen: no ad shown");
            return;
        }
        WebView adView = ad.findViewById(R.id.manage_webview);
        System.out.println("Ad screen (showing: " + ad.isShowing() + ", tordeTecLoaded = " + game.tordeTecLoaded + "):");
        System.out.println("  " + Shadows.shadowOf(adView).getLastLoadDataWithBaseURL().data);
        System.out.println("  button: " + ((android.widget.Button) ad.findViewById(R.id.manage_close_button)).getText());
    }
}

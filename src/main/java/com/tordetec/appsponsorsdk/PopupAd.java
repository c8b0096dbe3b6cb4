/*
 * Fetches one HTML ad for a zone and shows it full screen over the activity. load() has AdManager
 * count the session depth and build the bid, then sends it on a new thread. The outcome is posted
 * back through mainHandler to loaded(), so adHtml, shown and every listener call are handled on
 * the main thread. A listener must be set before that posted callback runs. isReady() is true from
 * a successful load until presentAd(); each presentAd() builds a new Dialog from the cached HTML.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A popup ad for one zone: load() sends the bid that AdManager builds and caches the ad's HTML,
 * presentAd() shows it over the activity on the activity_ad screen.
 * The listener hears each event on the main thread.
 */
public class PopupAd {
	private final Activity activity;
	private final String zoneId;
	/**
	 * Bound to the main looper, so loaded() hands its result to the UI thread whichever thread
	 * calls it.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PopupAdListener listener;
	/**
	 * Stays null until the first successful load; a failed load leaves the previous value in
	 * place.
	 */
	private String adHtml;
	private boolean shown;

	public PopupAd(Activity activity, String zoneId) {
		this.activity = activity;
		this.zoneId = zoneId;
	}

	public void setPopupAdListener(PopupAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		AdManager manager = new AdManager(activity);
		manager.setAppInfoPairs(new LinkedList<BasicNameValuePair>());
		// Counting before serverRequest means the bid carries this load's depth, e.g. sd "1" for
		// the start ad and "2" for the one requested after back.
		manager.increaseSessionDepthCount(zoneId);
		final HttpPost request = manager.serverRequest(zoneId);
		new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(request);
					// A missing entity becomes an empty body, so the check below treats it like an
					// empty ad.
					String html = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					// A non-200 status or empty body is thrown so the catch reports it; the
					// message carries the status line, e.g. one containing 400 for a bid with no
					// zid.
					if (response.getStatusLine().getStatusCode() != 200 || html.length() == 0) {
						throw new IOException("No ad: " + response.getStatusLine());
					}
					loaded(html, null);
				} catch (Exception e) {
					loaded(null, e);
				} finally {
					// Each load makes its own client, so its connections are shut down on both
					// paths.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	private void loaded(final String html, final Exception error) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (error != null) {
					listener.popoverDidFailToLoadWithError(error);
				} else {
					adHtml = html;
					// A new ad resets shown, so it can be presented again.
					shown = false;
					listener.didCacheInterstitial();
				}
			}
		});
	}

	public boolean isReady() {
		return adHtml != null && !shown;
	}

	public void presentAd() {
		// Set before showing, so isReady() is already false while the ad is on screen.
		shown = true;
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.activity_ad);
		WebView webView = dialog.findViewById(R.id.manage_webview);
		webView.loadDataWithBaseURL(null, adHtml, "text/html", "UTF-8", null);
		dialog.findViewById(R.id.manage_close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss() does not fire the cancel listener, so the close button reports
				// CLOSE_BUTTON only once.
				dialog.dismiss();
				listener.willDisappear(PopupAdListener.DisappearReason.CLOSE_BUTTON);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				// Back cancels the dialog, which also dismisses it.
				listener.willDisappear(PopupAdListener.DisappearReason.BACK_BUTTON);
			}
		});
		dialog.show();
		listener.willAppear();
	}

	public interface PopupAdListener {
		enum DisappearReason { CLOSE_BUTTON, BACK_BUTTON }

		void didCacheInterstitial();

		/** Declared for rewarded ads; a popup ad has no reward. */
		void onRewardedAdFinished();

		void popoverDidFailToLoadWithError(Exception e);

		void willAppear();

		void willDisappear(DisappearReason reason);
	}
}

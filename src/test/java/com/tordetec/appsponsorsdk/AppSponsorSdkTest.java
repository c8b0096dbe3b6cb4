/*
 * Tests AdManager's bid building and PopupAd's failure path against StandInAdServer. The server's
 * host goes into appsponsorsdk.host, and bid() checks that requests target /2/bid on that host.
 * Each test gets a fresh activity and manager whose app info pairs are set before any request, as
 * PopupAd.load does. Session depth is read back from the SharedPreferences file the manager keeps.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralnobex.games.bubblepuzzle.BubblepuzzleActivityTest;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppSponsorSdkTest {
	private static String host;
	private Activity activity;
	private AdManager manager;

	@BeforeClass
	public static void startAdServer() throws Exception {
		host = StandInAdServer.start();
		System.setProperty("appsponsorsdk.host", host);
	}

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		manager = new AdManager(activity);
		// Called before serverRequest, the same order PopupAd.load uses.
		manager.setAppInfoPairs(new LinkedList<BasicNameValuePair>());
	}

	private JSONObject bid(String zid) throws Exception {
		HttpPost request = manager.serverRequest(zid);
		assertEquals("http://" + host + "/2/bid", request.getURI().toString());
		// The bid's entity is a JSON object, read back here so tests can check its fields.
		return new JSONObject(EntityUtils.toString(request.getEntity()));
	}

	@Test
	public void failedLoadIsToldAndNothingShown() throws Exception {
		// An empty zone id makes the server answer 400, since it rejects bids without zid.
		PopupAd ad = new PopupAd(activity, "");
		AtomicReference<Exception> error = new AtomicReference<>();
		ad.load();
		// Set after load() and still in time: the result is posted to the main looper, which runs
		// only inside idleUntil.
		ad.setPopupAdListener(new BubblepuzzleActivityTest.QuietListener() {
			@Override
			public void popoverDidFailToLoadWithError(Exception e) {
				error.set(e);
			}
		});
		assertTrue(BubblepuzzleActivityTest.idleUntil(() -> error.get() != null));
		// The exception message holds the response status line, so the status code can be matched.
		assertTrue(error.get().getMessage().contains("400"));
		assertFalse(ad.isReady());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sessionDepthCountsWithinTwentyMinutesAndStartsAgainAfter() {
		assertEquals(1, manager.increaseSessionDepthCount("z"));
		assertEquals(2, manager.increaseSessionDepthCount("z"));
		// Counts are kept per zone: another zone starts at 1 without touching "z".
		assertEquals(1, manager.increaseSessionDepthCount("other"));
		// One second past twenty minutes ago, in seconds; the stored value has the form
		// "seconds,count". Because the entry is older than twenty minutes, the count starts again
		// at 1 instead of reaching 3.
		long stale = System.currentTimeMillis() / 1000 - 20 * 60 - 1;
		activity.getSharedPreferences("PrefTordeTecSDKData", 0).edit().putString("z", stale + ",2").commit();
		assertEquals(1, manager.increaseSessionDepthCount("z"));
	}

	@Test
	public void md5GivesTheStandardDigestWithItsLeadingZeros() {
		// This digest contains the bytes 00, 04 and 09, so a hex conversion that drops a byte's
		// leading zero would give a shorter string and fail.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", manager.MD5(""));
	}

	@Test
	public void bidHoldsItsFieldsAndOptionalOnesOnlyWhenSet() throws Exception {
		manager.increaseSessionDepthCount("z");
		manager.increaseSessionDepthCount("z");
		JSONObject plain = bid("z");
		assertEquals("z", plain.getString("zid"));
		// serverRequest does not count by itself: after two increases the bid still says 2.
		assertEquals("2", plain.getString("sd"));
		// verify is the MD5 of zid, bidid, ts and the API secret joined with dots, so it changes
		// with every bid id and timestamp.
		assertEquals(manager.MD5("z." + plain.getString("bidid") + "." + plain.getString("ts") + ".API_SECRET_PLACEHOLDER"),
				plain.getString("verify"));
		// Keywords, test mode and location are sent only once they have been set.
		assertFalse(plain.has("keywords"));
		assertFalse(plain.has("test"));
		assertFalse(plain.has("lat"));

		manager.setKeywords("puzzle,bubbles");
		manager.setTestMode(true);
		// Appended pairs become top-level fields of the bid, e.g. level = "3".
		manager.setAppendParameters(new LinkedList<>(List.of(new BasicNameValuePair("level", "3"))));
		JSONObject set = bid("z");
		assertEquals("puzzle,bubbles", set.getString("keywords"));
		assertEquals("1", set.getString("test"));
		assertEquals("3", set.getString("level"));
	}

	@Test
	public void newerOfGpsAndNetworkLocationIsSent() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// GPS at time 1000 and network at time 2000: the network fix is newer, so its latitude
		// 20.5 is sent.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(1000, 10.5));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(2000, 20.5));
		assertEquals("20.5", bid("z").getString("lat"));
		// A GPS fix at 3000 is now the newest, so 30.5 wins and is also kept in locLatitude.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(3000, 30.5));
		assertEquals("30.5", bid("z").getString("lat"));
		assertEquals(30.5, manager.locLatitude, 0);
	}

	private static Location location(long time, double latitude) {
		Location location = new Location("test");
		location.setTime(time);
		location.setLatitude(latitude);
		// Longitude is set apart from latitude, so a mix-up of the two would show in the bid.
		location.setLongitude(latitude + 1);
		return location;
	}
}

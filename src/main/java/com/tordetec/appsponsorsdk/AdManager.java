/*
 * Builds an ad bid request as an HTTP POST with a JSON body, and keeps a per-zone session depth in
 * shared preferences. The caller configures an instance through the setters, then calls
 * serverRequest. setAppInfoPairs must come first, because the request appends to that list.
 * serverRequest merges screen size in dp, device fields, last known location, session depth and
 * caller pairs into one map. It signs the map with an MD5 hash of zone id, bid id, timestamp and a
 * secret. increaseSessionDepthCount and getSessionDepthCount share one preference file in which
 * each zone id maps to "seconds,depth".
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
	private static final String MNG_TEST_HOSTNAME = "adserver-staging.example";
	private static String MNG_HOSTNAME = "adserver.example";
	/**
	 * Copied once at class load; it only builds the first URL in serverRequest, which is replaced
	 * before the request is created.
	 */
	private static final String HOSTNAME = MNG_HOSTNAME;
	private static String MNG_AD_PATH = "2/bid";
	public static String MNG_SDK_VERSION = "3.0.5";
	private static String API_SECRET = "API_SECRET_PLACEHOLDER";
	private static final boolean INTERNAL_TESTING = false;
	/**
	 * Private preference file that holds the "seconds,depth" record for each zone id.
	 */
	private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";
	
	/**
	 * Stays null unless setAppendParameters was called; its pairs override any earlier key with
	 * the same name.
	 */
	private LinkedList<BasicNameValuePair> appendParams;
	/**
	 * Must be set before serverRequest. Each request appends "sd" and sometimes "lat"/"lon" here,
	 * so entries pile up across calls, while the map keeps only the last value per key.
	 */
	private LinkedList<BasicNameValuePair> appInfoPairs;
	private String keywords = "";
	private boolean testMode;
	private boolean isInterstitial;
	private Context context;
	
	/**
	 * Rewritten by setLastKnownLocation on every request; 0.0 means no usable fix.
	 */
	public double locLatitude;
	public double locLongitude;
	
	public AdManager(Context context) {
		this.context = context;
		this.isInterstitial = true; //default to true
	}

	/**
	 * Keys go into a Hashtable in a fixed order, and a later put replaces an earlier one. Caller
	 * pairs therefore override device fields, and test, ts, bidid, verify, tz and keywords
	 * override caller pairs. A null value from any source makes Hashtable.put throw
	 * NullPointerException.
	 */
	public HttpPost serverRequest(String zid) {
		String url = String.format("http://%s/%s", HOSTNAME, MNG_AD_PATH);
		Map<String, String> hMap = new Hashtable<String, String>();
		
		// The map holds the URI-encoded zone id, while the verify string below hashes it raw.
		hMap.put("zid", Uri.encode(zid));
		hMap.put("sdkv", AdManager.MNG_SDK_VERSION);
		hMap.put("make", android.os.Build.PRODUCT);
		hMap.put("model", android.os.Build.MODEL);
		hMap.put("bi", context.getPackageName());
		
		// A labelRes of 0 means the label is not a string resource, so both name fields are sent
		// empty.
		if (context.getApplicationInfo() != null && context.getApplicationInfo().labelRes > 0) {
			hMap.put("bn", context.getString(context.getApplicationInfo().labelRes));
			hMap.put("bdn", context.getString(context.getApplicationInfo().labelRes));
		}
		else {
			hMap.put("bn", "");
			hMap.put("bdn", "");
		}
		
		LinkedList<BasicNameValuePair> sizes = queryStringComponentCurrentSize();
		LinkedList<BasicNameValuePair> dbi = queryStringComponentDeviceInformation();

		for(BasicNameValuePair s : sizes) {
			hMap.put(s.getName(), s.getValue());
		}
		
		for(BasicNameValuePair s : dbi) {
			hMap.put(s.getName(), s.getValue());
		}
		
		//Set the latitude and longitude information (left at 0,0 if not available)
		setLastKnownLocation();
		
		//add any information coming from the rest of the application
		appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zid))));
		for(BasicNameValuePair s : appInfoPairs) {
			hMap.put(s.getName(), s.getValue());
		}
		
		if (appendParams != null) {
			for(BasicNameValuePair s : appendParams) {
				hMap.put(s.getName(), s.getValue());
			}
		}
		
		if (isTestMode() == true) {
			hMap.put("test", "1");
		}
		
		// The same millisecond value is hashed and sent as ts, so every hashed part except the
		// secret also travels in the body.
		long ts = System.currentTimeMillis();
		String bidid = UUID.randomUUID().toString();
				
		//This is the verify hash that is used to authorize the request coming from this device
		StringBuffer verify_str = new StringBuffer();
		verify_str.append(zid).append(".");
		verify_str.append(bidid).append(".");
		verify_str.append(Long.toString(ts)).append(".");
		verify_str.append(API_SECRET);
		
		//Finish populating the hashmap
		hMap.put("ts", Uri.encode(Long.toString(ts)));
		hMap.put("bidid", Uri.encode(bidid));
		hMap.put("verify", Uri.encode(MD5(verify_str.toString())));
		
		// This is the URL actually posted: it uses the appsponsorsdk.host system property when
		// set, and MNG_HOSTNAME otherwise.
		url = String.format("http://%s/%s", System.getProperty("appsponsorsdk.host", MNG_HOSTNAME), MNG_AD_PATH);
		
		BasicNameValuePair tz = queryStringComponentTimeZone();
		hMap.put(tz.getName(), tz.getValue());
		
		BasicNameValuePair keywordValue = queryStringComponentKeywords();
		if (keywordValue != null) hMap.put(keywordValue.getName(), keywordValue.getValue());
		
		HttpPost request = new HttpPost(url);
		
		try {
			// The body is the whole map as one flat JSON object of strings.
			JSONObject jo = new JSONObject(hMap);
			StringEntity s = new StringEntity(jo.toString());
			
			request.setEntity(s);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		return request;
	}
	
	/**
	 * Requires context to be an Activity, or the casts throw ClassCastException. The content view
	 * measures 0 until its first layout pass, so the display size is used in that case. Both sizes
	 * are then converted from pixels to dp.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {

	    // Use width and heights provided by the root view of the activity
	    
		View contentView = ((Activity) context).findViewById(android.R.id.content);
	    float width = contentView.getMeasuredWidth();
	    float height = contentView.getMeasuredHeight();
	 
	    // Fallback on the default display of the window manager based on the Android version
	    
	    if(width < 1 || height < 1) {
	        WindowManager wm = ((Activity) context).getWindowManager();
	 
	        // Display.getSize needs API 13; older versions read the pixel size from
	        // DisplayMetrics.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            Point size = new Point();
	            wm.getDefaultDisplay().getSize(size);
	            width = size.x;
	            height = size.y;
	            Log.d("ApSDK", "level 13+ got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
	        } else {
	            Display d = wm.getDefaultDisplay();
	            
	            DisplayMetrics dm = new DisplayMetrics();
	            d.getMetrics(dm);
	            
	            width = dm.widthPixels;
	            height = dm.heightPixels;
	            Log.d("ApSDK", "got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
	        }
	    }
	    
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		float density = metrics.density;
		
		// Example: a width of 1080 px at density 3.0 is sent as "360.0".
		width /= density;
		height /= density;
		
		LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("width", Float.toString(width)));
		pairs.add(new BasicNameValuePair("height", Float.toString(height)));
		
		
	    return pairs;
	}
	
	private BasicNameValuePair queryStringComponentKeywords() {
		String[] ary = null;
		
		if (keywords != null && !keywords.equals("")) {
			ary = keywords.split(",");
		}
		
		// split drops trailing empty strings, so "a,b," is sent as "a,b". A lone "," splits into
		// an empty array, so no keywords field is added.
		if (ary == null || ary.length < 1) return null;
		
		return new BasicNameValuePair("keywords", TextUtils.join(",", ary));
	}
	
	private BasicNameValuePair queryStringComponentTimeZone() {
		// The "Z" pattern gives the offset from UTC, such as "+0100"; Locale.US keeps the digits
		// ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
		Date date = new Date();
		
		return new BasicNameValuePair("tz", sdf.format(date));
	}
	
	private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {
		LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
		
		pairs.add(new BasicNameValuePair("os", "Android"));
		pairs.add(new BasicNameValuePair("osv", android.os.Build.VERSION.RELEASE));
		// Sent as "1" for an interstitial (the constructor default) and "0" otherwise.
		pairs.add(new BasicNameValuePair("instl", Integer.toString(isInterstitial ? 1 : 0)));
		pairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				
		return pairs;
	}
	
	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	public void setAppInfoPairs(LinkedList<BasicNameValuePair> pairs) {
		appInfoPairs = new LinkedList<BasicNameValuePair>(pairs);
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public void setInterstitialView(boolean interstitial) {
		this.isInterstitial = interstitial;
	}
	
	public void setAppendParameters(LinkedList<BasicNameValuePair> pairs) {
		appendParams = new LinkedList<BasicNameValuePair>(pairs);
	}
	
	/**
	 * Within 1200 seconds of the stored time the depth increases by one; otherwise it restarts at
	 * 1. The stored time is refreshed on every call, so the window slides. Example: the record is
	 * "1000,3" and the time is now 1500; 500 < 1200, so it stores "1500,4" and returns 4. At 2300
	 * instead, 1300 ≥ 1200, so it returns 1.
	 */
	public int increaseSessionDepthCount(String zid) {
		int depth = 1;
		long time = System.currentTimeMillis() / 1000;
		int sessionTimeout = 20*60; //in seconds
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String timeDepth = prefs.getString(zid, "");
		if (timeDepth.length() > 0) {
			String parts[] = timeDepth.split(",");
			if (parts.length == 2) {
				// A part that is not an integer throws NumberFormatException. A record without
				// exactly two parts is overwritten with depth 1.
				int oldTime = Integer.parseInt(parts[0]);
				int oldDepth = Integer.parseInt(parts[1]);
				
				if ((time - oldTime) < sessionTimeout) {
					depth = oldDepth+1;
				}
			}
		} else {
			depth = 1;
		}
		
		String str = String.valueOf(time) + "," + String.valueOf(depth);
		editor.putString(zid, str);
		// commit writes synchronously, so the next read sees the new record.
		editor.commit();
		
		return depth;
	}
	
	/**
	 * Reads the same record as increaseSessionDepthCount but never changes it; a missing or
	 * malformed record gives 1.
	 */
	private int getSessionDepthCount(String zid) {
		int depth = 1;
				
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
		
		String timeDepth = prefs.getString(zid, "");
		if (timeDepth.length() > 0) {
			String parts[] = timeDepth.split(",");
			if (parts.length == 2) {
				depth = Integer.parseInt(parts[1]);
			}
		}
		
		return depth;
	}
	
	/**
	 * Query device system to get the last known GPS and network locations.  These will be
	 * checked against each other to determine which is newest.  The result is then added
	 * to the app info pairs sent with the request.
	 */
	private void setLastKnownLocation() {
		// Reset first, so a failed lookup reports 0,0 instead of the previous request's values.
		locLatitude = 0.0;
		locLongitude = 0.0;
		
		Location loc = null;
				
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location gpsLocation = null;
		// Each provider is queried in its own try, so a missing permission or provider for one
		// still lets the other supply a fix.
		try {
			gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch(SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
		} catch(IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
		}
		
		Location networkLocation = null;
		try {
			networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch(SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
		} catch(IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
		}
		
		if (gpsLocation != null && networkLocation != null) {
			//use the newer location
			if (gpsLocation.getTime() > networkLocation.getTime()) {
				loc = gpsLocation;
			}
			else {
				loc = networkLocation;
			}
		}
		else if (gpsLocation != null) {
			loc = gpsLocation;
		}
		else if (networkLocation != null) {
			loc = networkLocation;
		}
		
		if (loc != null) {
			locLongitude = loc.getLongitude();
			locLatitude = loc.getLatitude();
			
			// A fix with either coordinate exactly 0.0 is kept in the public fields but not sent.
			if (locLatitude != 0.0 && locLongitude != 0.0) {
				//send back to ad server
				appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(locLatitude)));
				appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(locLongitude)));
			}
		}
		
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable. The text
	 * is encoded with the platform default charset.
	 */
	public String MD5(String text) {
		String result = null;
		
		try {
			   MessageDigest md = MessageDigest.getInstance("MD5");
			   byte[] array = md.digest(text.getBytes());
			   StringBuffer sb = new StringBuffer();
			   for (int i = 0; i < array.length; ++i) {
			       // OR-ing in 0x100 forces three hex digits, and the first is dropped to keep
			       // leading zeros: byte 0x0A gives "10a", then "0a".
			       sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			    }
			   result = sb.toString();
			} catch (NoSuchAlgorithmException e) {
			}
		
		return result;
	}
}

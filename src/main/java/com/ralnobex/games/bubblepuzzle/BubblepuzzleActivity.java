package com.ralnobex.games.bubblepuzzle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.tordetec.appsponsorsdk.PopupAd;

import java.util.Timer;
import java.util.TimerTask;

public class BubblepuzzleActivity extends Activity {
    WebView mWebView;
    PopupAd popupAd;
    Timer timer;
    int count = 0;
    int tordeTecLoaded = 0;
    final Handler myHandler = new Handler();// used in UpdateGUI()
    final Runnable myRunnable = new Runnable() {
      public void run() {
        count++;// update the counter
      }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setBackgroundColor(Color.parseColor("#000000"));

        mWebView.loadUrl("file:///android_asset/bubble_puzzle_na.swf");

        showAd();
    }

    @Override
    public void onBackPressed() {
    	showAd();
    }
    
    private void showAd() {
        popupAd = new PopupAd(this, "YOUR_TORDETEC_ZONE_ID");
		popupAd.load();
		// Reset before the new timer starts, so count measures roughly seconds since this ad
		// request.
		count = 0;
		
		// Define a task to run
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
              UpdateGUI();
            }
        };
         // Start the task after one second and run it every second
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule( task, 1000, 1000 );
		
		// The listener is attached after load(); presentation happens only from
		// didCacheInterstitial and only when isReady() reports an ad.
		popupAd.setPopupAdListener(new PopupAd.PopupAdListener(){

			@Override
			public void didCacheInterstitial() {
				// this method is called when the ad has loaded in the background
				// inspect popupAd.isReady() to determine if there is an ad ready to be presented
				if(popupAd.isReady()){
					// if the ad is ready to be displayed, call popupAd.presentAd() to display it
					popupAd.presentAd();
					
				}
			}

			@Override
			public void onRewardedAdFinished() {
				
			}

			@Override
			public void popoverDidFailToLoadWithError(Exception e) {
				
			}

			@Override
			public void willAppear() {
				
				// remember that the TordeTec ad is showing
				tordeTecLoaded = 1;
			}
			@Override
			public void willDisappear(PopupAd.PopupAdListener.DisappearReason reason) {
				
			}
			
		});

    }
    
    private void UpdateGUI() {
        // TimerTask runs on the Timer's background thread; posting hands the increment to the
        // Handler's thread, the main thread, since it was created in the activity.
        myHandler.post(myRunnable);
    }
    
    public void showRevmob() {
    }
    
    @Override
	protected void onPause() {
		super.onPause();

	}

    @Override
	protected void onDestroy() {
		if (timer != null) timer.cancel();
		super.onDestroy();
	}
    
    @Override
  	public boolean onCreateOptionsMenu(Menu menu)  
    {      
      menu.add("EXIT");  
      return true;      

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)  
    {
        boolean retVal = true;      

        switch (item.getItemId())  
        {      
	      	// menu.add(String) gives the item id 0, which is what this case matches.
	      	case 0:    
	      		
	      		finish();    		
	      		break;      
            default:      
            	 retVal = false;      
        }      

    return retVal;    
    }   
}

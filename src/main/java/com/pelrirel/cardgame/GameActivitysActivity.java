/*
 * Shows an activities page or an exchange page in a WebView, with a native title, back button,
 * records button and load progress bar. onCreate reads the "type", "userinfo" and "userid" extras
 * and builds a start URL whose query adds app and device details. A stack of URLs, fed by link
 * clicks and the records button, drives both back paths. When back yields no URL, the activity
 * calls NativeCall.GameActivityscallBack and finishes. The static mContext holds the live activity
 * from onCreate until onDestroy, and the helpers use it for package lookups.
 */
package com.pelrirel.cardgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Stack;

public class GameActivitysActivity extends Activity implements View.OnClickListener{
    private static String TAG = "GameActivitysActivity";
	public static Context mContext = null;
	/**
	 * The host digit is 0 to 5, chosen per instance. url becomes the full start URL with its
	 * query, while pageUrl keeps the page path without a query so the back button can recognise
	 * the start page.
	 */
	private String url = "http://pdkact" + (int)(6 * Math.random()) + ".cardgame-server.example:7017/cardgame/pdk/";
	private String pageUrl = url;
	/**
	 * The query is appended to the records URL only for type 2.
	 */
	private String recordsUrlString = url + "toExchangeRecords";
	private WebView webView;
	PackageManager pm;
	private TextView TextTitle;
	
	private ImageButton back;
	private ProgressBar progressbar;
	
	private ImageButton records;
	
	/**
	 * Navigation history; its top is the page currently shown, and pushUrl skips a URL equal to
	 * the current top.
	 */
	private Stack<String> stack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before superView, because getUserInfoToURL and getPFVersionCode read mContext.
		mContext = this;

		pm = mContext.getPackageManager();
		setContentView(R.layout.gameactivitysactivity);
		superView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
    public void superView(){
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		records = (ImageButton)findViewById(R.id.records);
		records.setOnClickListener(this);
		
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		TextTitle = (TextView) findViewById(R.id.title);
		webView = (WebView) findViewById(R.id.webView);
		webView.setBackgroundColor(getResources().getColor(R.color.background));
		Intent intent = getIntent();
		Bundle bundle  = intent.getExtras();
		
		// getInt returns 0 when "type" is absent, which falls to the default branch and loads the
		// bare base URL; userid is only logged.
		int type = bundle.getInt("type");
		Log.v(TAG, "type1=" + type);
		String userinfo = bundle.getString("userinfo");
		Log.v(TAG, "userinfo=" + userinfo);
		int userid = bundle.getInt("userid");
        Log.v(TAG, "userid=" + userid);
		
        // The appended pairs each start with a comma and the string ends with "}", so the query
        // forms a JSON object only if the userinfo extra supplies the opening brace and first
        // pair. A null return from getUserInfoToURL is concatenated as the text "null".
        String URLinfo = "?" + userinfo + getUserInfoToURL() + "}";
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", type + "");
        UMGameAgent.onEvent(mContext, "GameActivity", map);
        
		switch (type) {
		case 1:
			TextTitle.setText("活动");
			pageUrl += "toActivesPage";
			url += "toActivesPage" + URLinfo;
			Log.v(TAG, "活动url=" + url);
			break;
		case 2:
			TextTitle.setText("兑换");
			// The records button is made visible only for the exchange page.
			records.setVisibility(View.VISIBLE);
			pageUrl += "toExchangesPage";
			url += "toExchangesPage" + URLinfo;
			recordsUrlString += URLinfo;
			Log.v(TAG, "兑换url=" + url);
			break;
		default:
			break;
		}
		
		startWebBrowser();
	}

	/**
	 * %22 is a URL‑encoded double quote, so each piece reads ,"key":"value". pdid and csid come
	 * from the manifest meta-data, and spaces are removed from the device model. Returns null if
	 * the application info cannot be read.
	 */
	public String getUserInfoToURL() {
	    String userinfo = null;
        int srcWidth = getWindowManager().getDefaultDisplay().getWidth();
        int srcHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        
	    userinfo = ",%22pdid%22:%22" + appInfo.metaData.get("pdid") + "%22" +
	            ",%22csid%22:%22" + appInfo.metaData.get("csid") + "%22" + 
	            ",%22ptid%22:%22" + Build.MODEL.replace(" ", "") + "%22" + 
	            ",%22versionCode%22:%22" + getPFVersionCode() + "%22" +
	            ",%22netTpye%22:%22" + getCurrentNetType(mContext) + "%22" +
	            ",%22srcWidth%22:%22" + srcWidth + "%22" + 
	            ",%22srcHeight%22:%22" + srcHeight + "%22";
	    
	    Log.v(TAG, "getUserInfoToURL=" + userinfo);
	    
		return userinfo;
	}
	/**
	 * 指定应用的版本号
	 */
	private String getPFVersionCode()
	{
		int appVersionCode = 0;
		PackageManager manager = mContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(mContext.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return Integer.toString(appVersionCode);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    public void startWebBrowser(){
	    // A fresh stack makes the start URL its bottom entry.
	    stack = new Stack<String>();
	    pushUrl(url);
	    
		webView.setWebChromeClient(new MtWebChromeClient());
		webView.setWebViewClient(new MtWebViewClient());
		
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setDefaultFontSize(12);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.requestFocusFromTouch();
		
		webView.loadUrl(url);
		Log.v(TAG, "url=" + url);
	}
	
	/**
	 * peek on an empty stack throws EmptyStackException, which is caught so that null is returned.
	 */
	public String topUrl() {
	    String peek = null;
	    
	    try{
	        peek = stack.peek();
	        Log.v(TAG, "peek:" + peek);
	    } catch(Exception e) {
	        Log.v(TAG, "topUrl exp:" + e.toString());
	    }
	    
	    return peek;
	}
	
	/**
	 * On an empty stack, pre is null, so the URL is always pushed.
	 */
	public void pushUrl(String newUrl) {
	    String pre = topUrl();
	    if(!newUrl.equals(pre)){
	        Log.v(TAG, "pushUrl:" + newUrl);
	        stack.push(newUrl);
	    }
	}
	
	/**
	 * Returns null when the stack is already empty.
	 */
	public String popUrl(){
	    String pop = null;
	    
	    try{
	        pop = stack.pop();
	        Log.v(TAG, "pop:" + pop );
	    } catch(Exception e) {
	        Log.v(TAG, "popUrl exp:" + e.toString());
	    }
	    
	    return pop;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back always pops the current page and loads the new top. With stack [start], the pop
	    // leaves it empty, topUrl gives null, and loadPage closes the activity. Returning true
	    // stops the default back handling.
	    boolean exit = true;
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK: //back key
	        Log.v(TAG, "KEYCODE_BACK");
	        popUrl();
	        String backUrl = topUrl();
	        loadPage(backUrl);
	        break;
	        default:
	            exit = super.onKeyDown(keyCode, event);
	            break;
	    }
	    return exit;
	}
	
	/**
	 * A null or empty URL means there is no history left: the native callback runs and the
	 * activity finishes.
	 */
	public void loadPage(String newUrl) {
	    if(null != newUrl && !"".equals(newUrl)){
	        Log.v(TAG, "newUrl=" + newUrl);
	        webView.loadUrl(newUrl);
	    } else {
	        NativeCall.GameActivityscallBack();
	        finish();
	    }
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back:
	    {
	        String topUrl = topUrl();
	        String backUrl = null;
	        Log.v(TAG, "back topUrl=" + topUrl);
	        // On the start page, backUrl stays null, so the activity closes at once. Otherwise,
	        // with stack [start, detail], detail is popped and start is loaded.
	        if(topUrl.indexOf(pageUrl) < 0){
	            popUrl();
	            backUrl = topUrl();
	        }
	        Log.v(TAG, "back backUrl=" + backUrl);
	        loadPage(backUrl);
	    }
	        break;
	    case R.id.records:
	        Log.v(TAG, "recordsUrlString=" + recordsUrlString);
	        // Pushed before loading; a second tap while the records URL is already on top does not
	        // push it again.
	        pushUrl(recordsUrlString);
	        loadPage(recordsUrlString);
	        break;
	        default:
	            break;
	    }
	}
	
	public static String getCurrentNetType(Context mContext){
            
            ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo gprs = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    
            String netType;
            // Wi‑Fi is checked before mobile, giving "WIFI", then "GPRS", otherwise "NONE".
            if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                    Log.v(TAG, "Current net type:  WIFI.");
                    netType = "WIFI";
            } else if (gprs != null && gprs.getState() == NetworkInfo.State.CONNECTED) {
                    Log.v(TAG, "Current net type:  MOBILE.");
                    netType = "GPRS";
            } else {
                    Log.v(TAG, "Current net type:  NONE.");
                    netType = "NONE";
            }
            
            return netType;
    }

	public class MtWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if(100 == progress){
				
				// At 100 the bar is moved back by 100 and hidden, so the next load starts from
				// zero.
				progressbar.incrementProgressBy(-100);
				progressbar.setVisibility(View.INVISIBLE);
			}
			else {
			    Log.v(TAG, "progress:" + progress);
				progressbar.setVisibility(View.VISIBLE);
				progressbar.setProgress(progress);
			}
		}
	}
	
	public class MtWebViewClient extends WebViewClient {

	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            Log.v(TAG, "shouldOverrideUrlLoading:" + url);

            // Every link navigation is recorded on the stack and loaded in the same WebView;
            // returning true keeps the WebView from also handling it.
            pushUrl(url);
            
            view.loadUrl(url);
            
            return true;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			/**
			 * 载入出错时，显示资产文件中的404.html的文件
			 */
			Log.v(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl=" + failingUrl);
			// If the failing URL was pushed by a link click, it stays on top of the stack, so one
			// back press returns to the page before it.
			view.loadUrl("file:///android_asset/404.html");
		}
	}
}

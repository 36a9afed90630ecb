/*
 * Hosts the Cocos2d-x card game activity and gives the native game Java services: device and
 * package details, account files, avatar paths, sharing, in-app updates and several payment
 * channels. Calls that must touch the UI are wrapped in a Message and posted to jniHandler or
 * uiHandler, whose handleMessage switches on msg.what and calls the method that does the work.
 * Payment requests go from the FeeType methods through uiHandler to a payment agent that is handed
 * mHandler, and mHandler passes each result to native code through NativeCall. Update downloads
 * report to handler, which tracks progress in rdownSize and installs the finished package, after
 * which onResume ends the process. onCreate must run first, because it sets the static instance
 * references, pm, skyPay, audioManager and the wake lock that later calls use.
 */
package com.pelrirel.cardgame;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.pelrirel.agentupay.AgentUPay;
import com.pelrirel.agentyeepay.AgentYeepay;
import com.pelrirel.alipay.ExternalPartner;
import com.pelrirel.cardgame.http.CommonDownload;
import com.fenredor.sky.SkyPayApi;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

public class Client_ZJH extends Cocos2dxActivity {

	/**
	 * Last charge percentage computed by the receiver that batteryLevel registers; stays 0 until
	 * the first battery broadcast arrives.
	 */
	private int BatteryLifePercent = 0;
	/**
	 * pInstance, objCpp and STATIC_REF all hold this activity once onCreate has run and are null
	 * before; getInstance, rtnActivity and getContext each return one of them.
	 */
	private static Client_ZJH pInstance;
	static Client_ZJH objCpp = null;
	public static Context STATIC_REF = null;
	 private static boolean isChannelOk = false;
	 public static int counter_test = 0;
	 /**
	  * Created and acquired in onCreate and released in onDestroy, so the screen stays on while
	  * the activity exists.
	  */
	 private PowerManager.WakeLock wakeLock = null;
	 /**
	  * Multiplier applied to the price in the ExternalPartner, AgentYeepay and AgentUPay requests
	  * built in uiHandler; for example a num of 6 becomes an amount of 600.
	  */
	 public int coin_times = 100;
     /**
      * Latest progress value received by handler from the download; native code reads it as text
      * through getDownSizeToC.
      */
     public int rdownSize = 0;
     /**
      * Set just before installApk is called; onResume ends the process when it is true.
      */
     public boolean isupdate = false;
     /**
      * Version string stored by checkupdateVerSion; the download handler rebuilds the file names
      * from it, so it must be set before a download finishes.
      */
     public String vers = null;
     static {
        System.loadLibrary("game");
    }
     
     /**
      * Carries the text, type and user id of a request across jniHandler, which unpacks them for
      * the share or exchange screen.
      */
     public class Activitystype {
         Activitystype(String str1, int type, int userId) {
             this.str1 = str1;
             this.type = type;
             this.userId = userId;
             
         }
    	String str1="";
 		int type=0;
 		int userId=0;
     }
     
/**
 *     Handler 消息执行
 *     这是游戏运行过程由主程序所调用的函数
 *     目前有的主要函数是  下载和单开一个activity
 *     这里的Hander默认是运行在主线程中的
 *
 * */
    private Handler jniHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 opens the avatar picker, 2 starts BackgroundUpdate, 3 the exchange screen and
            // 4 the share chooser; other codes are ignored. A Handler built without a Looper binds
            // to the thread that constructs the activity, so these cases run on that thread.
            switch (msg.what){
                case 1:
                	// obj holds the boxed Integer posted by startImageActivity; the cast unboxes
                	// it.
                	int userId=(int) msg.obj;
                	Client_ZJH.this.startImageActivityDelay(userId);
                    break;
                case 2:
                    BackgroundUpdate update=new BackgroundUpdate(Client_ZJH.this);
                    update.execute();
                    break;
                case 3:
                    Activitystype activitystype=(Activitystype) msg.obj;
                    Client_ZJH.this.startActivitysAndExchangeByHandle(activitystype.str1,activitystype.type,activitystype.userId);
                    break;
                case 4:
                    Activitystype sharetype=(Activitystype) msg.obj;
                    Client_ZJH.this.startShareActivityByHandle(sharetype.str1,sharetype.type,sharetype.userId);
                    break;
            }
        }
    };
    
/**
 *     oncreate
 *     游戏启动时执行的第一个函数
 *     将对应的context 传递出去
 *     将其他参数初始化
 *
 * */	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The static references are set before super.onCreate, so they are already available while
    	// the superclass initializes.
    	objCpp = this;
    	STATIC_REF = this;
        super.onCreate(savedInstanceState);
        // Registers the battery receiver that onDestroy unregisters; the two calls must stay
        // paired.
        batteryLevel();
        
        pInstance = this;
        PushManager.getInstance().initialize(this.getApplicationContext());
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness; ON_AFTER_RELEASE keeps
		// it lit a little longer after release.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "ATAAW");
		wakeLock.acquire();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        // getdataCid uses pm, so it only works after onCreate has reached this point.
        pm = this.getPackageManager();	//获取应用包管理使用的PackageManager对象
		new UserInfoRegister(this).register();
        skyPay = new SkyPayApi();
        // Starts a price prefetch with an empty user id; IsHasFeeChanel later reads the prefetched
        // result.
        skyPay.doPrefetchPrice(this,"");
        
   }

/**     
*getContext
*供外面的类调用的一个函数
*用来获取当前游戏运行使用的主类
* */
    public static Context getContext(){
    	// Returns the activity stored in onCreate, or null if onCreate has not run.
    	return Client_ZJH.STATIC_REF;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**     
    *startImageActivity
    *调用此函数用来在一个handler之中打开选择图片activity   主要用于取头像
    *userId 为用户的id
    * */
    public void startImageActivity(int userId){
    	// Posting instead of starting the picker directly lets a caller on any thread have it
    	// launched on jniHandler's thread.
    	Message msg = new Message(); 

    	msg.what = 1; 
    	msg.obj = userId;
    	jniHandler.sendMessage(msg); 
    }
    /**
    *onKeyDown
    *调用此函数用来控制音量
    *
    * */
    
    private AudioManager audioManager=null;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   	 // true means the key is consumed here.
   	 boolean res=true;
   	
        switch (keyCode) {
            // Both volume keys adjust the music stream and show the system volume UI; returning
            // true keeps the superclass from handling the key again.
            case KeyEvent.KEYCODE_VOLUME_UP:
            	Log.v("sound", "onClick  sound up");
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	Log.v("sound", "onClick  sound drop");
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
            	// Every other key keeps the superclass behaviour and its result.
            	res=super.onKeyDown(keyCode, event);
                break;
       }
        return res;
   }
    /**     
    *startImageActivityDelay
    *调用此函数用来在同一线程中打开图片框
    *
    * */
    public void startImageActivityDelay(int userId){
    	// Started through jniHandler case 1; the picker receives the id in the extra user_id.
    	Intent intent = new Intent(Client_ZJH.this, GetPlayerIconActivity.class);
	    intent.putExtra("user_id", userId);
		// 启动activity
		startActivity(intent);
    }
    
    /**
     *openUrl
     *调用此函数用来打开一个网址
     *
     * */
    public void openUrl(){
    	Intent intent = new Intent();        
		// Opens a fixed web page in whatever app handles VIEW for that address.
		intent.setAction("android.intent.action.VIEW");    
		Uri content_url = Uri.parse("http://m.game-portal.example/");   
		intent.setData(content_url);  
		startActivity(intent);
    }
     
    /**     
    *getFriendSdPath
    *调用此函数用来获取头像存放地址
    *
    * */
    public String getFriendSdPath(){
    	// Builds the external-storage folder metoo/playicon; java.io.File collapses the doubled
    	// slashes into single separators.
    	String path= Environment.getExternalStorageDirectory()
  				.getAbsolutePath()
  				+ "//"
  				+ "metoo"
  				+ "//"
  				+ "playicon"; 
    	File acFile = new File(path);
  		// Creates the folder if it is missing; a failed mkdirs is ignored and the path is still
  		// returned.
  		if(!acFile.exists()){
  			try{
  			 acFile.mkdirs();
  			}catch(Exception e){
  			}
  		}
    	return path;
    }
      
    /**     
    *getFriendIconExist
    *调用此函数用来获取头像是否存在
    *str1为 头像名称
    * */
    public String getFriendIconExist(String str1,int type,int userId){
    	// Answers with the string "1" when a file named str1 exists in the avatar folder and "0"
    	// otherwise; the folder is not created here, so a missing folder also gives "0".
    	String path= Environment.getExternalStorageDirectory()
  				.getAbsolutePath()
  				+ "//"
  				+ "metoo"
  				+ "//"
  				+ "playicon"
  				+ "/"
  				+str1; 
    	File acFile = new File(path);
  		if(!acFile.exists()){
  			return "0";
  		}
    	return "1";
    } 
    /**     
     *startShareActivityNew       
     *
      调用此函数用来通过handler启动安卓自带的分享文本的界面
     * */
    public void startShareActivityNew(String str1,int type,int userId){
    	 // Posts code 4 so that startShareActivityByHandle builds the chooser on jniHandler's
    	 // thread.
    	 Message msg = new Message(); 
    	 Activitystype sharetype=new Activitystype(str1,type,userId);
    	 msg.what = 4; 
    	 msg.obj = sharetype;
    	 jniHandler.sendMessage(msg); 
    }
    /**     
     *startActivitysAndExchange
     *调用此函数用来通过handler单开一个activity
     *这个activity用来展示兑换的页面
     * str1为跳转时传送的数据 type为单开activity的一些状态标志  
     userId为用户的id
     * */
    public void startActivitysAndExchange(String str1,int type,int userId){
    	// Posts code 3 so that startActivitysAndExchangeByHandle runs on jniHandler's thread.
    	Message msg = new Message(); 
    	Activitystype activitystype=new Activitystype(str1,type,userId);
    	msg.what = 3; 
    	msg.obj = activitystype;
    	jniHandler.sendMessage(msg); 
    }
    /**     
     *startActivitysAndExchangeByHandle
     *调用此函数用来启动安卓系统的在当前线程之中单开的一个activity
     *这个activity用来展示兑换的页面
     * str1为跳转时传送的数据 type为单开activity的一些状态标志  
     userId为用户的id
     * */
    public void startActivitysAndExchangeByHandle(String str1,int type,int userId){
    	   // Launches GameActivitysActivity with the extras type, userinfo and userid; a failure
    	   // to start is caught and dropped, so the caller gets no signal.
    	   Intent activitysIntent = new Intent();
           activitysIntent.setClass(this, GameActivitysActivity.class);
   		// 创建Bundle对象保存传递的参数
   		Bundle bundle = new Bundle();
   		bundle.putInt("type", type);
   		bundle.putString("userinfo", str1);
   		bundle.putInt("userid", userId);
   		Log.v("startActivitysActivity","userinfo="+str1);
   		Log.v("startActivitysActivity","type="+type);
   		Log.v("startActivitysActivity","userid="+userId);
           activitysIntent.putExtras(bundle);
           try{
   		Client_ZJH.this.startActivity(activitysIntent);
           }
           catch(Exception e){
           }
    }
    /**     
     *startShareActivityByHandle
     *调用此函数用来启动安卓系统的界面
     *用来分享文本
     * str1为分享的文本 type用于统计  
     userId为用户的id
     * */
    public void startShareActivityByHandle(String str1,int type,int userId){
    	// Targets matching the third keyword in item get the weixin texts, all others get
    	// shareUrl; an empty str1 falls back to the fixed content strings.
    	String weixincontent="跑得快赢话费，百万话费等您来拿。碉堡了！~（点网址链接-选右上角-在浏览器中打开-点击下载）http://www.share-site.example";
    	String contentBrief="跑得快赢话费，百万话费等您来拿。碉堡了！~ http://www.share-site.example/res/runfast.apk";
    	String shareUrl="http://www.share-site.example/res/runfast.apk";
    	String mainshareUrl="http://www.share-site.example";
    	String weixinshareUrl="（点网址链接-选右上角-在浏览器中打开-点击下载）";
    	Log.v("startShareActivityNew", "str1111"+str1);
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
         // Find the available share options.
        PackageManager pm = getPackageManager();
        // Lists every activity that accepts a plain-text ACTION_SEND; if there are none the method
        // ends without showing anything.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(it, 0);
        HashMap<String, String> s_map = new HashMap<String, String>();
        s_map.put("type", ""+type);
        
    	// Records the share event with type as a parameter through UMGameAgent, even when no
    	// chooser ends up shown.
    	UMGameAgent.onEvent(STATIC_REF, "ShareActivity", s_map);//友盟统计
    	
        if (!resInfo.isEmpty())
        {
            List targetedShareIntents = new ArrayList();
            // The outer loop runs over these keywords and the inner one over the resolved
            // activities, so all matches for the first keyword come first in the chooser; an
            // activity matching several keywords is added once per keyword.
            String item[] = { "sina", "mms","tencent.mm", "qq"};
            
            for(int i=0;i<item.length;i++){
	            for (ResolveInfo info : resInfo) {
	
	                Intent targeted = new Intent(Intent.ACTION_SEND);
	                targeted.setType("text/plain");
	           
	                ActivityInfo activityInfo = info.activityInfo;
	                Log.v("startShareActivityNew", item[i]);
	                // An activity is kept only when the keyword appears in its package name or its
	                // class name.
	                if(!(activityInfo.packageName.contains(item[i])||(activityInfo.name.contains(item[i])))){
	                	
	                	continue;
	                }
	                
	                Log.v("startShareActivityNew:activityInfo.packageName=", activityInfo.packageName);
	                if(activityInfo.packageName.contains("tencent.mm")||(activityInfo.name.contains("tencent.mm"))){
	                	
	                	// For example str1 "abc" gives abc followed by weixinshareUrl and then
	                	// mainshareUrl.
	                	if(str1.length()>0){
	                		targeted.putExtra(Intent.EXTRA_TEXT, str1+weixinshareUrl+mainshareUrl);
	                	}
	                	else{
	                		targeted.putExtra(Intent.EXTRA_TEXT, weixincontent);
	                	}
	                	
	                }else{
	                	if(str1.length()>0){
	                		targeted.putExtra(Intent.EXTRA_TEXT, str1+shareUrl);
	                	}
	                	else{
	                		targeted.putExtra(Intent.EXTRA_TEXT, contentBrief);
	                	}
	                }
	                
	                // Restricting the intent to one package makes each chooser entry go straight
	                // to that app.
	                targeted.setPackage(activityInfo.packageName);
	                 
	                targetedShareIntents.add(targeted);
	            }
            }
            // Nothing is shown when no installed app matched any keyword.
            if (targetedShareIntents.isEmpty()) {
                return;
            }
            // The first target becomes the chooser's main intent and is removed from the list so
            // it is not offered twice.
            Intent chooserIntent = Intent.createChooser(
            		(Intent) targetedShareIntents.remove(0),
            		this.getTitle());
            if (chooserIntent == null) {
                return;
            }

            // The remaining targets are offered as extra entries in the same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,(Parcelable[]) targetedShareIntents.toArray(new Parcelable[] {}) );

            try {
            	this.startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "打开分享页面失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
/**
 *getdataVersionCode
 *用于获取此游戏的版本号
 *
 * */
    public String getdataVersionCode() {
    	// Returned as "2" when the package lookup throws.
    	int curVersionCode=2;  //when the curVersionCode can not be get set 2:
    	 PackageManager manager = this.getPackageManager();
	        
	        try {
	            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	            curVersionCode = info.versionCode;
	           
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
      return String.valueOf(curVersionCode);
    } 
    /**
     *getdataVersionName
     *用于获取此游戏的版本名称
     *
     * */
    
     public String getdataVersionName() {
     // Stays empty when the package lookup throws.
     String curVersionName="";
     PackageManager manager = this.getPackageManager();      
     try{
    	 PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0); 
         curVersionName = info.versionName;
       }catch (Exception e){
    	 e.printStackTrace();
       }
     return curVersionName;
    }
     /**
      *getdataCid
      *用于获取这个包在META信息中配置的渠道cid
      *
      * */
     PackageManager pm;
     /**
      * Returns the csid string from the application meta-data, or "998" when the lookup throws.
      */
     public String getdataCid() {
    	 ApplicationInfo applicationInfo = null;
 		try {
 			applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
 		} catch  (Exception e) {
 			e.printStackTrace();
 			return "998";
 		}
     	
      return applicationInfo.metaData.getString("csid");
    	 
      }
    /**
     *getdataMac
     *用于获取此手机的MAC地址
     *若未能获取到则需要打开此手机的wifi
     *创新换取wifi  到时再关闭
     * */
    public String getdataMac(){
        // No Wi-Fi service yields an empty string.
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return "";
        }
        WifiInfo winfo = wifi.getConnectionInfo();
        String macadress=winfo.getMacAddress();
        if(macadress!=null){
        	return macadress;
        }
        // With Wi-Fi off and no address, Wi-Fi is switched on and polled up to 10 times 200 ms
        // apart, about 2 seconds at most, then switched off again whether or not an address was
        // found; the calling thread blocks meanwhile. If Wi-Fi was already on, an empty string is
        // returned at once.
        if((macadress==null)&&(!wifi.isWifiEnabled())){
        	wifi.setWifiEnabled(true);
            for (int i = 0; i < 10; ++ i) {
                winfo = wifi.getConnectionInfo();
                macadress=winfo.getMacAddress();
                if(macadress!=null){
                	wifi.setWifiEnabled(false);
                	return macadress;
                }
                try{
                	Thread.sleep(200);
                }catch(InterruptedException e){
                }
            }
            wifi.setWifiEnabled(false);
        }
        return "";
    }
    /**
     *getdataModle
     *用于获取此手机的型号
     *
     * * */
    public String getdataModle(){
    	// Falls back to a fixed text when the model is null.
    	String telInfo =Build.MODEL;
    	if(telInfo==null){
    		telInfo="hello!";
    	}
    	
    	return telInfo;
    }
    /**
     *getFeeChannel
     *用于获取此手机付费渠道
     *
     * * */
    public int getFeeChannel(){
    	return 1;
    }
    /**
     *getdataImei
     *用于获取此手机的IMEI
     *IMEI 
     * * */
    public String getdataImei(){
    	 // Uses the device id, or "no imei" when it is null.
    	 TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
    	 String imei = mTelephonyManager.getDeviceId() ;
    	 if(imei==null){
    		 imei="no imei";
    	 }
    	return imei;
    }
    /**
     *getdataImsi
     *用于获取此手机的IMSI
     *IMSI
     * * */     
    String getdataImsi() {  
    	 TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
    	 // Uses the subscriber id, or "no sim" when it is null.
    	 String imsi = mTelephonyManager.getSubscriberId() ;
    	 if(imsi==null){
    		 imsi="no sim";
    	 }
    	return imsi;
    }
    
    public void installApk(String path) {  
        // Hands the archive at path to the system package installer; FLAG_ACTIVITY_NEW_TASK lets
        // it start in its own task.
        Intent i = new Intent(Intent.ACTION_VIEW);  
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        // 会调用系统的Installer  
        i.setDataAndType(Uri.parse("file://" + path),  
                "application/vnd.android.package-archive");  
        startActivity(i);  
    } 
    /**
     *getDownSizeToC
     *用于暴露出来给cpp调用用来获取已经下载了的大小
     *
     * * */ 
    public String getDownSizeToC(){
    	// The value handler last stored from a progress message.
    	return String.valueOf(rdownSize);
    }
    /**
     *downloadApk
     *下载指定版本的安装包到临时文件
     *
     * * */ 
    public void downloadApk(String url, String version) {
        Log.v("DownloadResult", "DownloadResult downloadApk");
        // For example version "12" gives the external-storage file metoo/metoo12.apk.tmp.
        String appPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "//"
                + "metoo"
                + "/"
                + "metoo"
                + version + ".apk" + ".tmp";
        // run() is called directly, so the download executes on the calling thread, which is the
        // timer thread when checkupdateVerSion schedules it; results arrive at handler.
        CommonDownload download = new CommonDownload(url, appPath, handler, 20);
        download.run();
    }
  	/**
     下载结果的处理：成功则安装，否则记录下载进度*/
    private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
            // state -1 means success and -2 failure; any other value is progress and is kept in
            // rdownSize.
            CommonDownload.DownloadResult result = (CommonDownload.DownloadResult) msg.obj;
            if (result.state == -1) {
    			Log.v("DownloadResult","success");
    	        // Paths are rebuilt from vers, not from the version given to downloadApk. For vers
    	        // "12" this deletes metoo11.apk, renames metoo12.apk.tmp to metoo12.apk and
    	        // installs it.
    	        String appPath = Environment.getExternalStorageDirectory()
    	                .getAbsolutePath()
    	                + "//"
    	                + "metoo"
    	                + "/"
    	                + "metoo"
    	                + vers + ".apk" + ".tmp";
    	        String inPath = Environment.getExternalStorageDirectory()
    	                .getAbsolutePath()
    	                + "//"
    	                + "metoo"
    	                + "/"
    	                + "metoo"
    	                + vers + ".apk";
    	            File file=new File(appPath);
    	             // Integer.valueOf requires vers to be a decimal integer.
    	             int delver=Integer.valueOf(vers);
    	             delver=delver-1;
    	            String delvers=String.valueOf(delver);
    	            String appdelPath = Environment.getExternalStorageDirectory()
    	                 	.getAbsolutePath()
    	                    + "//"
    	                    + "metoo"
    	                 	+ "/"
    	                 	+ "metoo"
    	                 	+ delvers + ".apk";
    	            //删除低版本的
    	            File deletefile=new File(appdelPath);
    	            if(deletefile.exists()){
    	            	deletefile.delete();
    	            }
    	    		// The rename, flag and install happen only when the temporary file exists.
    	    		if(file.exists()){
    	    			File infile=new File(inPath);
    	    			file.renameTo(infile);
    	    			isupdate=true;
    	    			installApk(inPath);
    	    		}
            } else if (result.state == -2) {
    			Log.v("DownloadResult","DownloadResult fail");          	    
            } else {
    			int p=result.state;
 		        rdownSize=p;
            } 

        } 

    }; 
       /**     
        *ExistSDCard       
        *
         调用此函数用来判断此手机是否有可用内存
        * */
       public String getExistSDCard(){
       	// Returns "1" or "0" for the native side instead of a boolean.
       	return ExistSDCard() ? "1" : "0";
       }
     /**     
        *writeFileSdcardFile      
        *
         调用此函数用来向文件中写入数据
         write_str写入数据
        * */
       public void writeFileSdcardFile(String fileName,String write_str) throws IOException{ 
    	   // Replaces the file contents with the string's bytes in the platform default charset;
    	   // any exception is caught and printed, so the declared IOException never reaches
    	   // callers.
    	   try{ 
           		  
           		  File file = new File(fileName); 
           		  FileOutputStream fout = new FileOutputStream(file);
           		  byte [] bytes = write_str.getBytes(); 
           		  fout.write(bytes); 
           		  fout.close(); 
           		 } 
           	 	 catch(Exception e){ 
           		  e.printStackTrace(); 

           		 } 
       }
      /**     
        *saveAccount      
        * @param account
        *
         调用此函数用来向存储上写入账号文件数据
        * */
    public void saveAccount(String account){
    	
    	 // Nothing is written when external storage is not mounted.
    	 if(ExistSDCard()){
    		 String acPath = Environment.getExternalStorageDirectory()
  	  				.getAbsolutePath()
  	  				+ "//"
  	  				+ "metoo"; 
       	  	File acFile = new File(acPath);
       	  	if(!acFile.exists()){
       	  		try{
       	  		acFile.mkdirs();
       	  		}catch(Exception e){
       	  		}
       	  	}
       	  	// The account file is metoo/LocalShareA.mt on external storage, deleted first so the
       	  	// write starts from empty; getAcccount reads the same path.
       	  	acPath+="/LocalShareA.mt";
  			File oldFile=new File(acPath);
  			if(oldFile.exists()){
  			  oldFile.delete();	
  			}
  			try {
				writeFileSdcardFile(acPath,account);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	 } 
     }
    /**     
     *savePassword      
     * @param password
     *
      调用此函数用来向存储上写入密码文件数据
     * */
    public void savePassword(String password){
    	 // The password goes to metoo/LocalShareP.mt under the app's files directory, but is still
    	 // gated by ExistSDCard, so nothing is saved while external storage is unmounted;
    	 // getPassword reads the same path.
    	 if(ExistSDCard()){
    		 String passPath = getFilesDir()
           				.getAbsolutePath()
         				+ "//"
         				+ "metoo";
    		 File passFile = new File(passPath);
         	  	if(!passFile.exists()){
         	  		try{
         	  		passFile.mkdirs();
         	  		}catch(Exception e){
         	  			Log.v("wfile", "create faile");
         	  		}
         	  	}
         	 passPath+="/LocalShareP.mt";
     		File oldFile=new File(passPath);
     			if(oldFile.exists()){
     			  oldFile.delete();	
     			}
    	    try {
   				writeFileSdcardFile(passPath,password);
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
	    }
    }
    //读取文本文件中的内容
	public String getStringFromTxt(File txtFileName) {
		
		// Stays empty when the file is missing or reading fails.
		String res="";
		try{  
			if(txtFileName.exists()){
				Log.v(apTag, "file exists");
				    FileInputStream fin = new FileInputStream(txtFileName);
					// The buffer is sized from available() and filled by a single read, then
					// decoded as UTF-8.
					int length=fin.available();
					
					Log.v(apTag, "file legth="+length);
					byte [] buffer=new byte[length];
					fin.read(buffer);
					res=EncodingUtils.getString(buffer, "UTF-8");
					fin.close();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.v(apTag, "file legth=Exception");
		}
		return res;
	}
    public String apTag="accountpassword";
   /**     
    *getAcccount   
    *
    获取上一次保存的账号
    * */
   public String getAcccount() {
	   // Empty when external storage is not mounted.
	   if(!ExistSDCard()){
		   return "";
		 }
	   Log.v(apTag, "getAcccount ");
	   String acPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "//"
				+ "metoo"; 
	   acPath+="/LocalShareA.mt";
  	   File oldFile=new File(acPath);
  	   return this.getStringFromTxt(oldFile);
   }
   @Override
   public void setInputType(int type1,int type2){
	       // Posts code 9 so the change runs on uiHandler's thread; the handler calls
	       // setInputTypeInt, which reaches super.setInputType, because calling this override from
	       // the handler would only post again.
	       Message m=new Message();
	       structtype stype=new structtype(type1,type2);
	       m.obj = stype; 
	       m.what =9; 
	       this.uiHandler.sendMessage(m);
   }
    /**
     * Only entry point to the superclass version for uiHandler case 9.
     */
    public void setInputTypeInt(int type1,int type2){
    	super.setInputType(type1, type2);
    }
   /**     
    *setHintText  
    * @param strs
    *
     设置此时文本框中的提示汉字
     strs为提示文字
    * */
   public void setHintText(String strs){
	       // Posts code 7; uiHandler then calls setHintTextInternal, which passes the text to
	       // super.setCursorText.
	       Message m=new Message();
	       m.obj = strs; 
	       m.what =7; 
	       this.uiHandler.sendMessage(m);
   }
 
   @Override
   public void setInputBut(int type){
	       // Posts code 8 with the boxed int; uiHandler calls setInputButInternal, which reaches
	       // super.setInputBut, for the same reason as setInputType.
	       Message m=new Message();
	       m.obj = type; 
	       m.what =8; 
	       this.uiHandler.sendMessage(m);
  }
   public void setInputButInternal(int type){
	   super.setInputBut(type);
   }
   public void setHintTextInternal(String str){
   	super.setCursorText(str);
    }
   /**     
    *getPassword  
    *
     从存储上获取存储的密码
    * */
    public String getPassword() {
    	 // Returns empty when external storage is unmounted, even though the file is internal.
    	 if(!ExistSDCard()){
    		   return "";
    		 }
    	   Log.v(apTag, "getPassword ");
    	   String acPath = getFilesDir()
    				.getAbsolutePath()
    				+ "//"
    				+ "metoo"; 
         acPath+="/LocalShareP.mt";
    	  File oldFile=new File(acPath);
    	  return this.getStringFromTxt(oldFile);
    } 
 
       /**     
       ExistSDCard       
       *
        判断是否有可用内存
       * */
      private boolean ExistSDCard() { 
         // Only MEDIA_MOUNTED counts; read-only media gives false.
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
        	 Log.v("ExistSDCard", "ExistSDCard ture");
         	return true; 
         } else{
        	 Log.v("ExistSDCard", "ExistSDCard false");
         return false; 
         }
         
       } 
      /**     
      checkupdateVerSion 
       * @param url
       * @param version
       * @param checkFlag
       *
       检查跟新
       * */
     public void checkupdateVerSion(String url,String version,int checkFlag){
    	 // Stored first because the download handler derives its file names from vers.
    	 vers=version;
    	 String wPath= Environment.getExternalStorageDirectory()
 	  				.getAbsolutePath()
 	  				+ "//"
 	  				+ "metoo"; 
   	  	File wfile = new File(wPath);
   	  	if(!wfile.exists()){
   	  		try{
   	  			wfile.mkdirs();
   	  		}catch(Exception e){
   	  			Log.v("wfile", "create faile");
   	  		}
   	  	}
   	  	String apkPath=wPath;
   	  	apkPath+="/";
   	  	apkPath+="metoo";
   	  	apkPath+=version;
   	  	apkPath+=".apk";
    	File apkfile=new File(apkPath);
    	
    	// A complete package from an earlier download is installed at once, without any network
    	// access.
    	if(apkfile.exists()){
    		isupdate=true;
    		installApk(apkPath);
    	}else{
    		
    		apkPath+=".tmp";
            // Otherwise the download runs once after 1000 ms on a daemon Timer thread (argument
            // true), so this method returns immediately.
            Timer timer=new Timer(true);
            final String downloadUrl=url;
            final String downloadVersion=version;
            TimerTask task=new TimerTask(){
                      public void run(){
                          downloadApk(downloadUrl,downloadVersion);
                      }  
               };
               //默认延迟1秒后执行
               timer.schedule(task, 1000);
    	}
    	
    }
     
     public static Object rtnActivity ()
     {
    	 Log.v("rtnActivity", "start.........");
    	 // Returns the same activity as getInstance and getContext, or null before onCreate.
    	 return objCpp;
     }
	
/**     
   onResume       
    * 
     游戏切到前台执行的一些初始化辅助函数
     目前的功能是检测是否完成了更新
     如果已经完成更新从内存中退出程序
    * */
	
@Override   
	protected void onResume() { 
		Log.v("Client_ZJH", "onResume");
		super.onResume();
		// isupdate is set just before the installer opens, so returning to the game after it ends
		// the process.
		if(isupdate){
			System.exit(0);
		}
	} 
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Undoes what onCreate set up: the battery receiver and the wake lock; cancelling timer
		// ends its thread.
		unregisterReceiver(batteryLevelReceiver);
		wakeLock.release();
		timer.cancel();
	}
	
 /**onActivityResult  
     * @param requestCode
     * @param resultCode
     * @param data
     *
     回调函数
     * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.v("onActivityResult", "onActivityResult");
		// agentUPay exists only after uiHandler case 6 has run; results arriving before that are
		// dropped.
		if(agentUPay!=null){
			agentUPay.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	public String makePayOrderId(String userId, String goodsId){
    	SimpleDateFormat   sdf1   =   new   SimpleDateFormat   ("yyyyMMddHHmmss");
    	String   dat   =   sdf1.format(new   Date());
    	// For example userId "42" and goodsId "003" give U42T, a 14-digit timestamp, then G003.
    	String payOrderId = "U" + userId + "T" + dat + "G" + goodsId;
    	return payOrderId;
    }
	
	/**
	 * Carries a payment request to uiHandler; the FeeType methods put the same num into pay_price,
	 * unit_price and total_price.
	 */
	public class payorderinfo{
		String count="";
		String pay_type="";
		int pay_price=0;
		String card_num="";
		String password="";
		String goods_id="";
		String goods_name="";
		int unit_price=0;
		int total_price=0;
		String order_id="";
		String user_id="";
	}
	/**
	 * Carries the two input-type values across uiHandler to setInputTypeInt.
	 */
	public class structtype{
		structtype(int type1,int type2){
			this.type1=type1;
			this.type2=type2;
		
		}
		int type1;
	    int type2;
	}
	
	public void FeeTypeZhifubao(String good_id,int num,int user_id) {
		// Stores num and posts code 1, which sends the request through ExternalPartner.
		this.num = num;
		
		Message m=new Message();
		payorderinfo info = new payorderinfo();
		info.pay_price = num;
		info.total_price = num;
		info.unit_price = num;
		
		info.user_id = ""+user_id;
		info.goods_id = good_id;
		m.obj = info;
		m.what = 1;
		this.uiHandler.sendMessage(m);
	}
	public void FeeTypeHuafei(String good_id,int num,int user_id) {
		this.num = num;
		Message m=new Message();
		payorderinfo info = new payorderinfo();
		info.pay_price = num;
		info.total_price = num;
		info.unit_price = num;
		
		info.user_id = ""+user_id;
		info.pay_type = "52";
		
		// The event is logged before the product check, so unmatched requests are recorded as
		// well.
		HashMap<String, String> map = new HashMap<String, String>();
    	map.put("pay_price", ""+info.pay_price);
    	map.put("pay_type", info.pay_type);
    	UMGameAgent.onEvent(STATIC_REF, "smsfee", map);//友盟统计
		
		// card_num is picked from the good_id and num pair; "-1" means no pair matched and no
		// request is sent. For example "000" with 8 gives "8", while "001" with 4 stays "-1".
		info.card_num = "-1";
		if(good_id.equals("000")) {
			if(num==2) {
				info.card_num = "5";
			}else if(num==4) {
				info.card_num = "6";
			}else if(num==6) {
				info.card_num = "7";
			}else if(num==8) {
				info.card_num = "8";
			}else if(num==10) {
				info.card_num = "24";
			}
		}else if(good_id.equals("001")) {
			if(num==2) {
				info.card_num = "1";
			}
		}else if(good_id.equals("002")) {
			if(num==6) {
				info.card_num = "2";
			}
		}else if(good_id.equals("003")) {
			if(num==10) {
				info.card_num = "3";
			}
		}else if(good_id.equals("009")) {
			if(num==2) {
				info.card_num = "9";
			}
		}else if(good_id.equals("010")) {
			if(num==6) {
				info.card_num = "10";
			}
		}else if(good_id.equals("011")) {
			if(num==10) {
				info.card_num = "11";
			}
		}else if(good_id.equals("014")) {
			if(num==2) {
				info.card_num = "12";
			}
		}else if(good_id.equals("015")) {
			if(num==2) {
				info.card_num = "13";
			}
		}else if(good_id.equals("016")) {
			if(num==6) {
				info.card_num = "14";
			}
		}else if(good_id.equals("017")) {
			if(num==10) {
				info.card_num = "15";
			}
		}else if(good_id.equals("003")) {
			if(num==10) {
				info.card_num = "11";
			}
		}else if(good_id.equals("011")) {
			if(num==10) {
				info.card_num = "3";
			}
		}else if(good_id.equals("018")) {
			if(num==6) {
				info.card_num = "16";
			}
		}else if(good_id.equals("019")) {
			if(num==2) {
				info.card_num = "17";
			}
		}else if(good_id.equals("022")) {
			if(num==6) {
				info.card_num = "18";
			}
		}else if(good_id.equals("023")) {
			if(num==10) {
				info.card_num = "19";
			}
		}
		else if(good_id.equals("035")) {
			if(num==4) {
				info.card_num = "22";
			}
		}else if(good_id.equals("036")) {
			if(num==6) {
				info.card_num = "10";
			}
		}else if(good_id.equals("037")) {
			if(num==8) {
				info.card_num = "21";
			}
		}else if(good_id.equals("038")) {
			if(num==10) {
				info.card_num = "11";
			}
		}else if(good_id.equals("039")) {
			if(num==4) {
				info.card_num = "22";
			}
		}else if(good_id.equals("040")) {
			if(num==8) {
				info.card_num = "21";
			}
		}else if(good_id.equals("041")) {
			if(num==2) {
				info.card_num = "23";
			}
		}else if(good_id.equals("042")) {
			if(num==2) {
				info.card_num = "23";
			}
		}
		
		// Good "007" sets "4" whatever num is, overriding the chain above.
		if(good_id.equals("007")) {
			info.card_num = "4";
		}
		 
		// Matched requests are posted as code 2, which calls skyPay.doPay.
		if(!info.card_num.equals("-1"))
		{
			info.goods_id = good_id;
			m.obj = info;
			m.what = 2;
			this.uiHandler.sendMessage(m);
		}
		
	}
	public int getInputKeyboardStatus(){
		int tmpRet=0;
		// 1 when the superclass reports the edit view on screen, else 0.
		if(super.getViewEditIsScreen())
			{
			  tmpRet=1;
			}
		return tmpRet;
	}
	
	public void FeeTypeGamecard(String cardnum,String password,String good_id,int num,int type,int user_id) {
		  Log.v("FeeTypeGamecard", "FeeTypeGamecard--start");
		  this.num = num;
		  Message m=new Message(); 

          payorderinfo info = new payorderinfo();
          
          // Types 1 to 8 each pick a fixed pay_type code string; uiHandler case 3 parses it with
          // Integer.parseInt as the AgentYeepay callback value. Other types leave it empty.
          switch (type) {
  			case 1:
  				info.pay_type = "16";
  			    break;
  			case 2:
  				info.pay_type = "15";
  				break;
  			case 3:
  				info.pay_type = "14";
  				break;
  			case 4:
  				info.pay_type = "13";
  				break;
  			case 5:
  				info.pay_type = "30";
  				break;
  			case 6:
  				info.pay_type = "32";
  				break;
  			case 7:
  				info.pay_type = "33";
  				break;
  			case 8:
  				info.pay_type = "34";
  				break;
  			default:
  				break;
  		}
          info.pay_price = num;
          info.total_price = num;
          info.unit_price = num;
          
          info.card_num = cardnum;
          info.password = password;
          
          info.goods_id = good_id;
          info.user_id = ""+user_id;
          
          m.obj = info;
          m.what = 3;
          this.uiHandler.sendMessage(m);
          Log.v("FeeTypeGamecard", "FeeTypeGamecard--end");
		
	}
	
	/**
	 * Posts code 4; uiHandler sends it through AgentYeepay with callback value 10.
	 */
	public void FeeTypeyidong(String card_num,String password,String good_id,int num,int user_id) {
		this.num = num;
		 Message m=new Message(); 
         payorderinfo info = new payorderinfo();

         info.pay_price = num;
         info.total_price = num;
         info.unit_price = num;
         
         info.card_num = card_num;
         info.password = password;
         info.user_id = ""+user_id;
         info.goods_id = good_id;
         m.obj = info;
         m.what = 4;
         this.uiHandler.sendMessage(m);
	}

	/**
	 * Posts code 5; uiHandler sends it through AgentYeepay with callback value 11.
	 */
	public void FeeTypeliantong(String card_num,String password,String good_id,int num,int user_id) {
		this.num = num;
		 Message m=new Message(); 
         payorderinfo info = new payorderinfo();

         info.pay_price = num;
         info.total_price = num;
         info.unit_price = num;
         
         info.card_num = card_num;
         info.password = password;
         info.user_id = ""+user_id;
         info.goods_id = good_id;
         m.obj = info;
         m.what = 5;
         this.uiHandler.sendMessage(m);
	}

	/**
	 * Posts code 6; uiHandler creates agentUPay and charges unit_price times coin_times.
	 */
	public void FeeTypeyinlian(String good_id,int num,int user_id){
		this.num = num;
		 Message m=new Message(); 
         payorderinfo info = new payorderinfo();
         
         info.pay_price = num;
         info.total_price = num;
         info.unit_price = num;
         
         info.user_id = ""+user_id;
         info.goods_id = good_id;
         
         m.obj = info;
         m.what = 6;
         this.uiHandler.sendMessage(m);
	}
	
	/**
	 * Always returns "100" whatever the arguments.
	 */
	public String IsHasFeeChanel1(int price,int userid) {
		 Log.v("handleMessage", "pricelist is null111111");
	     return "100";
	}
	 
	public String IsHasFeeChanel(int price,int userid){
		
		   String net_failed="network_failed";
		   String net_not_open="network_not_open";
		   String get_price_later="get_price_later";
		   String ret="NULL";
		 
		   // Reads the result of the prefetch started in onCreate or by an earlier call here.
		   String priceList=SkyPayApi.getPrefetchPrice(this);
		   Log.v("handleMessage", "priceList:"+priceList);
		   
			HashMap<String, String> map = new HashMap<String, String>();
	    	map.put("pay_price", ""+price);
	    	map.put("priceList", priceList);
	    	UMGameAgent.onEvent(STATIC_REF, "FeeChanel", map);//友盟统计
		   
		   if(priceList!=null){
		         Log.v("handleMessage", "priceList:"+priceList+",length:"+priceList.length());
		         // For the two network statuses a new prefetch is started with the user id and the
		         // status itself is returned, so the caller must ask again later; get_price_later
		         // triggers another read and returns the status; any other text is returned as the
		         // price list, and null gives "NULL".
		         if(net_failed.equals(priceList)){
		        	Log.v("handleMessage", "net_failed:"+net_failed);
		            skyPay.doPrefetchPrice(this,Integer.toString(userid));
		            ret=net_failed;
		         }
		         else if(net_not_open.equals(priceList)){
		          	Log.v("handleMessage", "net_not_open:"+net_not_open);
		             skyPay.doPrefetchPrice(this,Integer.toString(userid));
		             ret=net_not_open;
		          }
		         else if(get_price_later.equals(priceList)){
		           	Log.v("handleMessage", "get_price_later:"+get_price_later);
		            SkyPayApi.getPrefetchPrice(this);
		            ret=get_price_later;
		         }
		         else{
		             ret=priceList;
		         }
		         
		   }
		   else{
		       Log.v("handleMessage", "pricelist is null");
			   ret ="NULL";
				   
		   }
		   return ret;
	}
	
	private SkyPayApi skyPay;
	public int num;

	// 定时任务触发时再次获取计费点
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				SkyPayApi.getPrefetchPrice(Client_ZJH.this);
				System.out.println("do...");
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Cancelled in onDestroy, which ends its thread.
	 */
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			timerHandler.sendMessage(message);
		}
	};

	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strs;
		    int type;
		    structtype stype;
		    payorderinfo info;
		    String payOrderId ;
			// Codes 1 to 6 start payments with an order id from makePayOrderId; 7 to 9 forward
			// input changes to the superclass.
			switch (msg.what) {
	            case 1:
	            	info=(payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
					if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
					
					ExternalPartner alipay = new ExternalPartner(Client_ZJH.this);
					// Charges total_price times coin_times; ExternalPartner reports to mHandler.
					alipay.requestPay(payOrderId,"跑得快元宝充值",info.goods_id, info.total_price*coin_times, 20,mHandler);
					
					break;
	            case 2:
	            	info=(payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
	            	
	            	if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
	            	
	            	// Uses a fixed factor of 100 rather than coin_times, plus the card_num chosen
	            	// in FeeTypeHuafei; num 6 becomes 600.
	            	skyPay.doPay(Client_ZJH.this,payOrderId, info.total_price*100,"跑得快元宝充值", info.goods_id,  info.card_num, "true", 52, mHandler);
	            	break;
	            case 3:
	            	info = (payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
	            	if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
	            	// Turns the pay_type string chosen in FeeTypeGamecard into the callback value.
	            	int callback=Integer.parseInt(info.pay_type);
		            AgentYeepay ayp = new AgentYeepay(Client_ZJH.this);
		            
		            ayp.requestPay(payOrderId, "跑得快元宝充值", info.goods_id, info.total_price*coin_times,
		            		info.card_num, info.password, callback, mHandler);
					
	            	break;
	            case 4:
	            	info = (payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
	            	if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
	            	
	            	AgentYeepay ayp1 = new AgentYeepay(Client_ZJH.this);
	            	ayp1.requestPay(payOrderId,"跑得快元宝充值",info.goods_id, info.total_price*coin_times, info.card_num, info.password, 10,mHandler);
	            	
					break;
	            case 5:
	            	info = (payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
	            	if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
	            	
	            	AgentYeepay ayp2 = new AgentYeepay(Client_ZJH.this);
	            	ayp2.requestPay(payOrderId,"跑得快元宝充值",info.goods_id, info.total_price*coin_times, info.card_num, info.password, 11,mHandler);	            	
					break;
	            case 6:
	            	info = (payorderinfo)msg.obj;
	            	payOrderId = makePayOrderId(info.user_id,info.goods_id);
	            	if(info==null) {
						Log.v("handleMessage", "111111111111111111");
						return;
					}
	            	
	    			agentUPay = new AgentUPay(Client_ZJH.this);
	    			// Keeps the agent in agentUPay so onActivityResult can forward results to it.
	    			agentUPay.requestPay(payOrderId,"跑得快元宝充值", info.goods_id, info.unit_price*coin_times, 22,mHandler);
	    			break;
                case 7:
	    		        strs=(String)msg.obj;
					    Client_ZJH.this.setHintTextInternal(strs);
	    			    break;
					case 8:
					 // Unboxes the Integer posted by setInputBut.
					 type=(Integer)msg.obj;
					 Client_ZJH.this.setInputButInternal(type);
					    break;
					case 9:
					 stype=(structtype) msg.obj;
					  Client_ZJH.this.setInputTypeInt(stype.type1,stype.type2);
					       
					       break;
	    			
	            default:
	            	break;	
			}
			Log.v("handleMessage", "end");
			super.handleMessage(msg);
		}
	};
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Expects a map of payment results in obj; only code 0 is handled.
			Map<String, Object> results = (Map<String, Object>)msg.obj;
			Log.d("mHandler","what:"+msg.what);
			Log.d("mHandler","results:"+results.toString());
			switch (msg.what) {
			case 0:
				String pay_order_id = (String) results.get("pay_order_id");
				String goods_id = (String) results.get("goods_id");
				String goods_name = (String) results.get("goods_name");
				Integer goods_item = (Integer) results.get("goods_item");
				int unit_price = (Integer) results.get("unit_price");
				int total_price = (Integer) results.get("total_price");
				int callback = (Integer) results.get("callback");
				String status = (String) results.get("status");
				String card_type = String.valueOf(callback);
				// Parsed before the fallbacks below; a null or malformed order id gives an empty
				// id, which then becomes "0".
				String userid = Client_ZJH.this.getUserIdFromPayOrderId(pay_order_id);
				
				// Null or empty values become placeholders, "0" for most fields and "-1" for
				// goods_id, so native code always receives text.
				if(pay_order_id==null || pay_order_id.equals("")) {
					pay_order_id="0";
				}
				if(card_type==null || card_type.equals("")) {
					card_type="0";
				}
				if(goods_id==null || goods_id.equals("")) {
					goods_id="-1";
				}
				if(goods_name==null || goods_name.equals("")) {
					goods_name="0";
				}
				if(status==null || status.equals("")) {
					status="0";
				}
				if(userid==null || userid.equals("")) {
					userid="0";
				}
				
				int flag=0;
				PackageInfo packinfo=null;
				String versionCode = null;
				// versionCode becomes "0" if the package lookup fails, otherwise the package's
				// version code.
				try {
					packinfo = Client_ZJH.this.getApplication().getPackageManager().getPackageInfo(Client_ZJH.this.getApplication().getPackageName(), 0);
		  
				} catch (PackageManager.NameNotFoundException ex) {
					ex.printStackTrace();
					versionCode= "0";
					flag=1;
				}
				String CID = Client_ZJH.this.getdataCid();
				Log.v("thread_work", "work_thread running-CID..........."+CID);
				if(flag==0){
					versionCode = Integer.toString(packinfo.versionCode);
				}
				// Status "0" means success; both branches pass the same arguments to javaCall2,
				// leaving native code to act on status, and the failure branch also prints
				// error_no.
				if("0".equals(status)){
					System.out.println("你成功购买了");

					NativeCall call = new NativeCall();
					Log.v("thread_work", "work_thread running-status..........."+status);
					Log.v("thread_work", "work_thread running-pay_order_id..........."+pay_order_id);
					Log.v("thread_work", "work_thread running-card_type..........."+card_type);
					Log.v("thread_work", "work_thread running-goods_id..........."+goods_id);
					Log.v("thread_work", "work_thread running-goods_name..........."+goods_name);
					Log.v("thread_work", "work_thread running-goods_item..........."+goods_item);
					
					Log.v("thread_work", "work_thread running-CID..........."+CID);
					
					call.javaCall2(status,pay_order_id,card_type, goods_id, goods_name,goods_item,unit_price,total_price,userid,CID,versionCode);
				}
				else{
					String error_no = (String) results.get("error_no");
					System.out.println("你失败购买了 err:" + error_no);
			
					NativeCall call = new NativeCall();
					call.javaCall2(status,pay_order_id,card_type, goods_id, goods_name,goods_item,unit_price,total_price,userid,CID,versionCode);
				}
				break;
			default:
				break;
			}
		}

	};
	AgentUPay agentUPay;

	public void startMoreGame(){
		Log.v("startMoreGame", "start------------------");
		Log.v("startMoreGame", "start2------------------");
		Log.v("startMoreGame", "start3------------------");
		
	}
	
	/**
	 * Posts code 2 so BackgroundUpdate is created and executed on jniHandler's thread; returns ""
	 * without waiting.
	 */
	public String backgroundUpdate(){
		Message msg = new Message(); 

    	msg.what = 2; 
    	jniHandler.sendMessage(msg);
		return "";
	}
	
	public String getUserIdFromPayOrderId(String pay_order_id) {
		String userId = "";
		try {
			// Reverses makePayOrderId by taking the text between the first U and the first T, so
			// "U42T...G003" gives "42"; a missing T or null id throws, is caught, and leaves "".
			int startIndex = pay_order_id.indexOf('U');
			int endIndex = pay_order_id.indexOf('T');
			userId = pay_order_id.substring(startIndex + 1, endIndex);
		} catch (Exception e) {
	
		}
		return userId;
	}
	private void batteryLevel() {
		batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Integer division yields a percentage, for example 33 of a scale of 70 gives 3300
				// / 70 = 47; missing extras (-1) or a zero scale leave the stored value unchanged.
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					level = rawlevel * 100 / scale;
					BatteryLifePercent = level;
				}
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}
	
	public static Object getInstance(){
		return pInstance;
	}
	
	/**
	 * Last computed percentage, or 0 before any battery broadcast.
	 */
	public int getBatteryLifePercent(){
		return BatteryLifePercent;
	}
	
	private BroadcastReceiver batteryLevelReceiver;
}

/*
 * Checks a server for a newer build of this app and, when one is reported and Wi‑Fi is connected,
 * downloads the APK into external storage. execute sends an HTTP GET with the installed
 * versionCode appended. The reply arrives on checkHandler, which cuts the link and version out of
 * tag‑delimited text into fields that update, download and downloadHandler then read in that
 * order. The download is written to a .tmp file. On completion the handler deletes the APK
 * numbered one below the new version, then gives the temp file its final .apk name only if its
 * signatures and package name match the installed app.
 */
package com.pelrirel.cardgame;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelrirel.cardgame.http.CommonDownload;
import com.pelrirel.cardgame.http.HttpGetThread;

import java.io.File;
import java.util.Arrays;

public class BackgroundUpdate {

    private String TAG = "BackgroundUpdate";
    
    private Activity activity;
    
    /**
     * The host digit is (int)(6*Math.random()), so 0 to 5, fixed once per instance; checkVersion
     * appends the versionCode to the trailing ver= parameter.
     */
    private String checkUrl = "http://pdkact" + (int)(6*Math.random()) + ".cardgame-server.example:7017/cardgame/interface/mtuponline?pack=com.pelrirel.cardgame&ver=";
    
    /**
     * Set by checkHandler from the server reply; download, downloadHandler and update all build
     * their file paths from version.
     */
    private String downloadUrl;
    private String version;
    
    private HttpGetThread checkThread;
    private CommonDownload downloadThread;
    
    public BackgroundUpdate(Activity activity) {
        this.activity = activity; 
    }
    
    /**
     * Returns the installed versionCode as a decimal string, or an empty string if the package
     * lookup fails, in which case the query is sent with an empty ver value.
     */
    private String getVersionCode() {
        String versionCode = "";
        
        try {
            PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pi.versionCode + ""; 
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, e.toString());
        }
        
        Log.v(TAG, "versionCode:" + versionCode);
        
        return versionCode;
    }
    
    private void checkVersion() {
        String versionCode = getVersionCode();
        
        checkUrl += versionCode;
        
        checkThread = new HttpGetThread(checkUrl, checkHandler);
        
        checkThread.startThread();
    }
    
    /**
     * what 0 is treated as a finished request, and ret.status 0 as success; any other message code
     * is ignored.
     */
    Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            case 0: {
                try {
                    HttpGetThread.HttpGetResult ret = (HttpGetThread.HttpGetResult)msg.obj;
                    
                    if(ret != null && ret.status == 0) {
                        Log.v(TAG, "checkHandler success ret:" + ret);
                        // The reply is matched as plain text, not parsed as XML: for a reply
                        // holding "<version> 42 </version>", the substring between the tags is "
                        // 42 ", trimmed to "42".
                        if( ret.resp.contains("<isup>1</isup>") ) {
                            Log.v(TAG, "checkHandler need to update"); 
                            
                            // indexOf of the opening tag plus its length points at the first
                            // character after that tag; the substring runs up to the closing tag.
                            int start = ret.resp.indexOf("<link>") + "<link>".length();
                            int end = ret.resp.indexOf("</link>");
                            downloadUrl = ret.resp.substring(start, end).trim();
                            Log.v(TAG, "downloadUrl:" + downloadUrl);
                            
                            start = ret.resp.indexOf("<version>") + "<version>".length();
                            end = ret.resp.indexOf("</version>");
                            version = ret.resp.substring(start, end).trim();
                            Log.v(TAG, "version:" + version);
                            
                            update();
                        } else {
                            Log.v(TAG, "checkHandler no need to update");
                        }
                    } else {
                        Log.v(TAG, "checkHandler failed");
                        
                    }
                } catch(Exception e) {
                    Log.v(TAG, "checkHandler exp:" + e.toString());
                }
            }
                break;
                default:
                    break;
            }
        }
    };
    
    /**
     * True only when the Wi‑Fi network info reports CONNECTED; a connecting or mobile‑only network
     * returns false.
     */
    private boolean isWifiOpen() {
        boolean ret = false;
        ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if(connManager != null) {
            NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if(wifi == NetworkInfo.State.CONNECTED) {
                ret = true;
            }
        }  
        
        return ret;
    }
    
    private void download() {
        // The temp file is <external storage>/metoo/metoo<version>.apk.tmp; mkdirs creates the
        // metoo folder on first use.
        String tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + "metoo" + "/" + "metoo" +
                version + ".apk" + ".tmp";
        new File(tmpPath).getParentFile().mkdirs();
        
        downloadThread = new CommonDownload(downloadUrl, tmpPath, downloadHandler, 0);
        
        downloadThread.start();
    }
    
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CommonDownload.DownloadResult result = (CommonDownload.DownloadResult)msg.obj;
            
            // -1: finished, -2: failed, otherwise the current percentage
            if(result.state == -1) {
                Log.v(TAG, "downloadHandler success");
                
                String tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + "metoo" + "/" + "metoo" +
                        version + ".apk" + ".tmp";
                String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + "metoo" + "/" + "metoo" +
                        version + ".apk";
                
                File file = new File(tmpPath);
                // Integer.valueOf needs version to be a decimal integer; for version "42" the file
                // deleted below is metoo41.apk.
                int delVersionInt = Integer.valueOf(version);
                delVersionInt--;
                
                String oldVersion = delVersionInt + "";
                String oldPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + "metoo" + "/" + "metoo" +
                        oldVersion + ".apk";
                File oldFile = new File(oldPath);
                // The older APK is removed before the new file is checked, so it is gone even if
                // the new download is rejected.
                if(oldFile.exists()) {
                    oldFile.delete();
                }
                if(file.exists()) {
                    // Only a verified file gets the final .apk name, and update treats that name
                    // as proof that this version is already downloaded.
                    if(hasSameSignature(tmpPath)) {
                        File newFile = new File(newPath);
                        file.renameTo(newFile);
                    } else {
                        Log.v(TAG, "downloadHandler signature mismatch");
                        file.delete();
                    }
                }
                
            } else if (result.state == -2){
                
                Log.v(TAG, "downloadHandler fail -2");
                
            } else {
                
                Log.v(TAG, "downloadHandler percent:" + result.state);
                
            }
        }
    };
    
    /**
     * True only when the archive can be read, has at least one signature, declares this app's
     * package name, and its signature array equals the installed one element by element; a failed
     * package lookup gives false.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if(archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, e.toString());
            return false;
        }
    }
    
    private void update() {
        if(isWifiOpen()) {
            Log.v(TAG, "isWifiOpen:true");
            
            String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + "metoo" + "/" + "metoo" +
                    version + ".apk";
            File file = new File(newPath);
            // Only the final .apk counts here, so a leftover .tmp or a rejected download is
            // fetched again on the next check.
            if(!file.exists()) {
                download();
            } else {
                Log.v(TAG, "already download");
            }
        
        } else {
            Log.v(TAG, "isWifiOpen:false");
        }
    }
    
    public void execute() {
        checkVersion();
    }
}

/*
 * Posts a string body to a URL on a background thread and reports the outcome to an Android
 * Handler, as a message whose obj is an HttpResult. startThread resets the attempt counter and
 * runs uploadData. Any failure, including a non-200 status, schedules another attempt one second
 * later on a daemon Timer until RETRY_TIMES attempts have been made; after that, connectFailed
 * posts a failure result. closeConnect tears down the client and request after every attempt, and
 * one HttpResult instance is reused across attempts.
 */
package com.pelrirel.agentupay.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpThread implements Runnable{
	
	public static int TYPE_POST = 0;
	public static int TYPE_GET = 1;
	
	static String TAG = "HttpThread";
	
	String url;
	String data;

	DefaultHttpClient httpClient;
	HttpPost httpPost;
	Handler handler;
	
	/**
	 * Both timeouts are in seconds; uploadData multiplies them by 1000 for the millisecond
	 * parameters, so 15 becomes 15000 ms.
	 */
	int CLIENT_TIMEOUT = 15;
	int CLIENT_SO_TIMEOUT = 15;
	/**
	 * Counts total attempts, not extra retries: relinkTimes is 1 after the first attempt and 2
	 * after the second, and 2 < 2 is false, so a request is tried at most twice.
	 */
	int RETRY_TIMES = 2;
	int relinkTimes = 0;
	int type = TYPE_GET;
	
	HttpResult httpResult;

	public HttpThread(String url, String data, int type, Handler handler) {
		this.type = type;
		this.data = data;
		httpResult = new HttpResult();
		this.handler = handler;
		this.url = url;
	}
	
	public HttpThread(String url, String data,Handler handler) {
		this.data = data;
		this.url = url;
		httpResult = new HttpResult();
		this.handler = handler;
	}
	
	/**
	 * Resetting relinkTimes here lets the same instance be started again after an earlier run hit
	 * its retry limit.
	 */
	public void startThread() {
		relinkTimes = 0;
		Thread t = new Thread(this);
		t.start();
	}
	
	public void run() {
		uploadData();
	}
	
	public void uploadData() {
		
		try {
			// Incremented before anything can throw, so the catch block sees the number of the
			// current attempt.
			++relinkTimes;
			
			
			Log.v(TAG, "url:" + url);
			httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(data,"UTF-8");
			httpPost.setEntity(se);
			
			httpClient = new DefaultHttpClient();
			// 设置连接超时和 Socket 超时
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					CLIENT_TIMEOUT * 1000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					CLIENT_SO_TIMEOUT * 1000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int rc =httpResponse.getStatusLine().getStatusCode();
			Log.v(TAG, "result = " + rc);
			// Turning a non-200 status into an exception sends it down the same retry path as
			// network errors.
			if (rc != HttpStatus.SC_OK) {
				throw new IOException("HTTP response code: " + rc);
			} else {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String resp = EntityUtils.toString(entity);
					httpResult.resp = resp;
					httpResult.status = 0;
				} else {
					httpResult.resp = "";
					httpResult.status = 1;
				}
				Message m = new Message();
				m.what = 0;
				m.obj = httpResult;
				handler.sendMessage(m);
			}
		} catch (Exception e) {
			Log.v(TAG, "HttpThread Exception:" + e.toString());
			// Either schedule one more attempt, or reset the counter and report failure once the
			// limit is reached.
			if (relinkTimes <RETRY_TIMES) {
				reconnect();
			} else {
				relinkTimes = 0;
				connectFailed("Exception", e.toString());
			}
		} finally {
			// This runs even when reconnect has only scheduled the next attempt, so the old client
			// is shut down before the timer fires.
			closeConnect();
		}
	}

	private void reconnect() {
		Log.v(TAG, "reconnect");
		// A daemon timer does not keep the process alive while a retry waits. The task cancels its
		// own timer, so each Timer thread ends after one run, and the next attempt executes on
		// that Timer thread.
		final Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				timer.cancel();
				closeConnect();
				uploadData();
			};
		};
		timer.schedule(task, 1000);
	}

	/**
	 * The fields are nulled after shutdown, so a second call, such as the one the retry task
	 * makes, finds nothing left to close.
	 */
	private void closeConnect() {
		Log.v(TAG, "closeConnect");
		try {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
			if (httpPost != null) {
				if (!httpPost.isAborted())
					httpPost.abort();
				httpPost = null;
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception:" + e.toString());
		}
	}

	/**
	 * Neither argument is used; the handler receives only status 1 and an empty body, with the
	 * same what value as a success.
	 */
	private void connectFailed(String errorTip, String exceptionStr) {
		httpResult.resp = "";
		httpResult.status = 1;
		Message m = new Message();
		m.what = 0;
		m.obj = httpResult;
		handler.sendMessage(m);
	}

	public static class HttpResult {
		public int status; 			// 0:成功  1：失败
		public String resp;		// 返回包
		@Override
		public String toString() {
			return "HttpResult [status=" + status + ", resp=" + resp + "]";
		}
	}

}

/*
 * Performs one HTTP GET on a new thread and hands the result to a Handler as an HttpGetResult in a
 * Message whose what is 0. startThread resets the attempt counter and runs uploadData, which
 * builds a fresh DefaultHttpClient with 15-second connect and read timeouts and treats any status
 * other than 200 as an exception. It reports status 0 with the body, or status 1 with an empty
 * string. After a failure, uploadData either calls reconnect, which reruns it from a timer after
 * one second, or calls connectFailed. closeConnect tears down the client and request after every
 * attempt.
 */
package com.pelrirel.cardgame.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpGetThread implements Runnable {
	/**
	 * One instance is reused for every report from this thread, so the receiver gets the same
	 * object each time.
	 */
	public static class HttpGetResult {
		public int status;
		public String resp;

		@Override
		public String toString() {
			return "HttpResult [status=" + status + ", resp=" + resp + "]";
		}

	}

	static String TAG = "HttpGetThread";
	public static int TYPE_POST = 0;
	public static int TYPE_GET = 1;

	DefaultHttpClient httpClient;
	HttpGet httpGet;
	String url;
	HttpGetResult httpResult;
	Handler handler;

	/**
	 * Given in seconds and multiplied by 1000 for the millisecond client parameters.
	 */
	int CLIENT_TIMEOUT = 15;
	int CLIENT_SO_TIMEOUT = 15;
	int RETRY_TIMES = 1;

	/**
	 * Raised at the start of each attempt, so with RETRY_TIMES at 1 the first failure already goes
	 * to connectFailed instead of reconnect.
	 */
	int relinkTimes = 0;
	

	public HttpGetThread(String url, Handler handler) {
		this.url = url;
		httpResult = new HttpGetResult();
		this.handler = handler;
	}

	public void startThread() {
		relinkTimes = 0;
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		uploadData();
	}

	public void uploadData() {

		try {
			relinkTimes++;
			Log.v(TAG, "url:" + url);
			httpGet = new HttpGet(url);
			httpClient = new DefaultHttpClient();

			httpClient.getParams().setParameter("http.connection.timeout",
					CLIENT_TIMEOUT * 1000);
			httpClient.getParams().setParameter("http.socket.timeout",
					CLIENT_SO_TIMEOUT * 1000);

			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpGet);

			int rc = httpResponse.getStatusLine().getStatusCode();
			Log.v(TAG, "result = " + rc);
			// Non-200 codes are thrown so they share the retry and failure path with network
			// errors.
			if (rc != HttpStatus.SC_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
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

		} catch (Exception e) {
			Log.v(TAG, "HttpThread Exception:" + e.toString());

			if (relinkTimes < RETRY_TIMES) {
				reconnect();
			} else {
				relinkTimes = 0;
				connectFailed("Exception", e.toString());
			}
		} finally {
			// When reconnect was called, this runs after the retry has only been scheduled, so
			// this attempt's client is shut down before the timer fires.
			closeConnect();
		}
	}

	private void reconnect() {
		Log.v(TAG, "reconnect");
		// A daemon timer, so a pending retry does not keep the process alive.
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				closeConnect();
				uploadData();
			}
		};
		timer.schedule(task, 1000);
	}

	private void closeConnect() {
		Log.v(TAG, "closeConnect");
		try {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
			if (httpGet != null) {
				if (!httpGet.isAborted())
					httpGet.abort();
				httpGet = null;
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception:" + e.toString());
		}
	}

	private void connectFailed(String errorTip, String exceptionStr) {

		httpResult.resp = "";
		// Same shape as an empty-body response, so by status alone the receiver cannot tell a
		// failure from a missing entity.
		httpResult.status = 1;
		Message m = new Message();
		m.what = 0;
		m.obj = httpResult;
		handler.sendMessage(m);

	}
}

/*
 * Sends one HTTP POST on a new thread, with either a UTF-8 text body or raw bytes depending on the
 * constructor, and posts an HttpPostResult to a Handler. uploadData builds the request and a fresh
 * DefaultHttpClient with 10-second timeouts and requires status 200. It decodes the response with
 * getEntityString and reports SUCCESS with the string, or FAILED when there is no entity or the
 * attempt throws. The Message's what is the body type, 1 for bytes and 2 for text, and the
 * caller's callbackData travels in the result. closeConnect shuts down the client after each
 * attempt, and reconnect schedules a repeat after one second while attempts remain.
 */
package com.pelrirel.cardgame.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

public class HttpPostThread implements Runnable {
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	
	/**
	 * These values also become Message.what in callback, so one Handler can tell byte posts from
	 * text posts.
	 */
	public static int DATA_TYPE_BYTES = 1;
	public static int DATA_TYPE_TEXT = 2;
	
	public static class HttpPostResult {
		public int status;
		public String respStr;
		public byte[] respBytes;

		@Override
		public String toString() {
			return "HttpPostResult [status=" + status + ", respStr=" + respStr
					+ ", respBytes=" + Arrays.toString(respBytes) + ", callbackData=" + callbackData
					+ "]";
		}

		/**
		 * The value given to the constructor, returned untouched so the receiver can match the
		 * reply to its request.
		 */
		public Object callbackData;
	}

	public static final int RETRY_TIMES = 1;
	public static final int CLIENT_TIMEOUT = 10;
	public static final int CLIENT_SO_TIMEOUT = 10;

	private static final String TAG = "HttpPostThread";
	private DefaultHttpClient httpClient;
	private HttpPost httpPost;
	private String url;
	private String text;
	private byte[] bytes;
	private Handler handler;
	private HttpPostResult result;

	private int relinkTimes = 0;
	/**
	 * Set by each constructor; it decides which entity uploadData attaches.
	 */
	private int type = DATA_TYPE_TEXT;
	

	public HttpPostThread(String url, String text, Handler handler, Object callbackData) {
		this.type = DATA_TYPE_TEXT;
		this.url = url;
		this.text = text;
		this.handler = handler;
		this.result = new HttpPostResult();
		result.callbackData = callbackData;
		Log.v(TAG, "text url: " + url);
	}
	
	public HttpPostThread(String url, byte[] bytes, Handler handler, Object callbackData) {
		this.type = DATA_TYPE_BYTES;
		this.url = url;
		this.bytes = bytes;
		this.handler = handler;
		this.result = new HttpPostResult();
		result.callbackData = callbackData;
		Log.v(TAG, "bytes url: " + url);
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

	/**
	 * 提交数据
	 */
	public void uploadData() {
		String respStr = null;
		try {
			// Counted before the request so the catch block sees this attempt; with RETRY_TIMES at
			// 1, the first failure reports FAILED without retrying.
			relinkTimes++;
			Log.v(TAG, "relinkTimes: " + relinkTimes);
			httpPost = new HttpPost(url);

			if (DATA_TYPE_TEXT == type) {
				Log.v(TAG, "text: " + text);
				// The text is encoded as UTF-8 bytes for the body.
				StringEntity se = new StringEntity(text, HTTP.UTF_8);  
				httpPost.setEntity(se);
				
			} else if (DATA_TYPE_BYTES == type) {
				Log.v(TAG, "DATA_TYPE_BYTES");
				httpPost.setEntity(new ByteArrayEntity(bytes));
			}

			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.connection.timeout",
					CLIENT_TIMEOUT * 1000);
			httpClient.getParams().setParameter("http.socket.timeout",
					CLIENT_SO_TIMEOUT * 1000);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int rc = httpResponse.getStatusLine().getStatusCode();
			if (rc != HttpStatus.SC_OK) {
				throw new IOException("HTTP response code: " + rc);
			}

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				// No default charset is passed, so the header's charset decides the decoding, or
				// the library default if the header has none.
				respStr = getEntityString(entity, null);
				Log.v(TAG, "success respStr: " + respStr);
				result.status = SUCCESS;
				result.respStr = respStr;
				callback();
				
			} else {
				Log.v(TAG, "failed");
				// respStr keeps its earlier value; only status signals the missing body.
				result.status = FAILED;
				callback();
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception");
			if (relinkTimes < RETRY_TIMES) {
				reconnect();
			} else {
				relinkTimes = 0;
				result.status = FAILED;
				callback();
			}
		} finally {
			closeConnect();
		}
	}

	private void reconnect() {
		// Closes the failed attempt's client before the delay; the finally in uploadData then
		// finds both fields null and does nothing.
		closeConnect();
		final Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the one-shot timer ends its thread once this task finishes; the retry
				// itself runs on that timer thread.
				timer.cancel();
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
			if (httpPost != null) {
				if (!httpPost.isAborted())
					httpPost.abort();
				httpPost = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Get the string from http entity
	 * 
	 * @param entity
	 *            http entity
	 * @param defaultCharset
	 * @return http string
	 * @throws IOException
	 * @throws ParseException
	 */
	public static String getEntityString(final HttpEntity entity,
			String defaultCharset) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		final InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		// getContentLength is a long, and a length above Integer.MAX_VALUE cannot size the buffer,
		// so it is rejected.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		int i = (int) entity.getContentLength();
		// A negative length means the length is unknown, so the buffer starts at 4096 chars and
		// grows as needed.
		if (i < 0) {
			i = 4096;
		}

		// Charset order: the Content-Type charset parameter first, then defaultCharset, then
		// HTTP.DEFAULT_CONTENT_CHARSET.
		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = defaultCharset;
		}
		if (charset == null) {
			charset = HTTP.DEFAULT_CONTENT_CHARSET;
		}
		Reader reader = new InputStreamReader(instream, charset);
		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int l;
			// Reads up to 1024 chars per call until end of stream; the finally closes the reader,
			// and with it the entity stream, even if decoding fails.
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * 
	 * @param entity
	 *            http entity
	 * @return charset
	 * @throws ParseException
	 */
	public static String getContentCharSet(final HttpEntity entity)
			throws ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				// Only the first header element is checked, so "text/html; charset=UTF-8" yields
				// UTF-8; without a charset parameter the method returns null.
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * 回调
	 */
	void callback() {
		Log.v(TAG, "callback: " + handler);
		// Without a handler the result is dropped silently.
		if (handler != null) {
			Message message = new Message();
			message.what = type;
			message.obj = result;
			handler.sendMessage(message);
		}
	}
}

/*
 * Downloads one URL into a file on a background thread and resumes from the current file length
 * with an HTTP Range request. Reports go to an OnDownloadListener or a Handler, depending on which
 * constructor was used. run opens the connection, seeks the RandomAccessFile to the resume point,
 * copies the body in 20 KB chunks and sends a percentage to callback after each chunk.
 * callback(-1) marks a complete file and callback(-2) marks a failure after three attempts. cancel
 * and setProgressCallback may be called from another thread while run loops, and isFinished and
 * getDownloadSize expose the state that run leaves behind.
 */
package com.pelrirel.cardgame.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommonDownload extends Thread {
    private String TAG = "CommonDownload";
    /**
     * Read size for each chunk, and the upper bound for maxStep.
     */
    private final static int BUFFER_SIZE = 20 * 1024;

    private String downUrl;
    private String savePath;
    private int downloadSize = 0;
    private boolean isFinished = false;
    private boolean isCancel = false;

    HttpURLConnection con = null;
    private BufferedInputStream bis = null;
    private RandomAccessFile fos = null;

    private boolean isProgressCallback = true;
    private Handler handler;
    private int callback;

    private OnDownloadListener downloadListener;
    /**
     * Only run increments this and nothing resets it, so one instance gets at most three attempts
     * in its lifetime.
     */
    private int connectCount = 0;

    public interface OnDownloadListener {
        /**
         * progress is 0 to 100 while bytes arrive, -1 once the file is complete and -2 after the
         * last failed attempt; callback is the caller's value, handed back unchanged.
         */
        public void onDownloadFinished(int progress, String path, int callback);
    }

    /**
     * Sent as Message.obj to the Handler; state carries the same progress, -1 or -2 code that the
     * listener receives.
     */
    public class DownloadResult {
        public String savePath;
        public int callback;
        public int state = 0;
    }

    /**
     * Handler variant: each report is posted as a Message, and the thread must be begun with
     * start() so the work stays off the caller's thread.
     */
    public CommonDownload(String downUrl, String savePath, Handler handler, int callback) {
        this.downUrl = downUrl;
        this.savePath = savePath;
        this.handler = handler;
        this.callback = callback;
    }

    public CommonDownload(String downUrl, String savePath, OnDownloadListener downloadListener, int callback) {
        this.downUrl = downUrl;
        this.savePath = savePath;
        this.downloadListener = downloadListener;
        this.callback = callback;
    }

    public void run() {
        Log.v(TAG, "CommonDownload run URL:" + downUrl);
        // Incremented before anything can fail, so the retry check in the catch block counts this
        // attempt: the first call makes it 1, the retries 2 and 3, and a third failure reports -2.
        connectCount++;
        byte buff[] = new byte[CommonDownload.BUFFER_SIZE];
        int callbackSize = 0;
        int startPosition = 0;
        try {
            File file = new File(savePath);
            if (file.exists()) {
                // Bytes already on disk are kept, and the request asks only for the rest.
                startPosition = (int) file.length();
            }
            URL url = new URL(downUrl);
            con = (HttpURLConnection) url
                    .openConnection();
            con.setAllowUserInteraction(true);
            con.setRequestMethod("GET");
            con.setConnectTimeout(6000);
            Log.v(TAG, "startPosition:" + startPosition);
            // Asks for everything from startPosition onward, for example bytes=1000- when 1000
            // bytes are already on disk.
            con.setRequestProperty("Range", "bytes=" + startPosition + "-");
            // A server that ignores the range answers 200 with the whole file, which is then written
            // from the start; 416 (range not satisfiable) means the file on disk is already whole.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                startPosition = 0;
            } else if (con.getResponseCode() == 416) {
                isFinished = true;
                callback(-1);
                return;
            }

            // Mode rw opens or creates the file; the seek places writes after the kept bytes, or
            // at 0 when the server sent the whole file.
            fos = new RandomAccessFile(file, "rw");
            fos.seek(startPosition);
            downloadSize = 0;
            // For a range answer this is the length of the remaining part only, which is why
            // progress divides by length plus startPosition.
            int length = con.getContentLength();
            int maxStep = CommonDownload.BUFFER_SIZE;
            if (length > 0) {
                maxStep = Math.min(length / 20, CommonDownload.BUFFER_SIZE);
                // The first report comes before any byte is read and gives the resume percentage:
                // 1000 kept of a 4000-byte total gives 1000*100/4000 = 25.
                int progress = (int) ((downloadSize + startPosition) * 100L
                        / (length + startPosition));
                callback(progress);
            }

            // Reset here, so a cancel() that arrived before the connection was made is discarded.
            isFinished = false;
            isCancel = false;
            bis = new BufferedInputStream(con.getInputStream());
            int len = 0;
            while (true) {
                len = bis.read(buff);
                if (len == -1) {
                    break;
                }
                // A cancel returns without any callback; the bytes written so far stay on disk, so
                // a later run resumes from them.
                if (isCancel) {
                    return;
                }
                Log.v(TAG, "downloadSize:" + downloadSize);
                fos.write(buff, 0, len);
                downloadSize += len;

                if (isProgressCallback) {
                    callbackSize += len;
                    if (callbackSize > maxStep) {
                        callbackSize = 0;
                    }
                }
                // The 100L makes the product a long so large files do not overflow int; with 1000
                // bytes kept, 3000 remaining and 1500 read, the result is 2500*100/4000 = 62.
                int progress = (int) ((downloadSize + startPosition) * 100L
                        / (length + startPosition));

                callback(progress);
            }
            isFinished = true;
            callback(-1);
        } catch (Exception e) {
            // Streams are closed before the retry so the nested run can reopen the file; the retry
            // runs synchronously on this same thread.
            closeConnect();
            if (connectCount < 3) {
                run();
            } else {
                callback(-2);
            }

            return;
        } finally {
            closeConnect();
        }
    }

    /**
     * 回调
     */
    private void callback(int progress) {
        // Both targets are checked, but each constructor sets only one of them.
        if (downloadListener != null) {
            downloadListener.onDownloadFinished(progress, savePath, callback);
        }

        if (handler != null) {
            DownloadResult result = new DownloadResult();
            result.callback = callback;
            result.savePath = savePath;
            result.state = progress;

            // Message.obtain takes a pooled Message whose what is 0, so receivers tell downloads
            // apart by DownloadResult.callback.
            Message message = Message.obtain();
            message.obj = result;
            handler.sendMessage(message);
        }
    }

    /**
     * The file is closed before the network stream, so it is released even if closing the stream
     * throws; errors are swallowed because this also runs from finally.
     */
    private void closeConnect() {
        try {
            if (fos != null) {
                fos.close();
                fos = null;
            }
            if (bis != null) {
                bis.close();
                bis = null;
            }
        } catch (Exception e) {
        }
    }

    public void setProgressCallback(boolean isProgressCallback) {
        this.isProgressCallback = isProgressCallback;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    /**
     * Only sets a flag; run checks it after the next read returns, so the thread may stay blocked
     * in read until data arrives.
     */
    public void cancel() {
        isCancel = true;
    }
}

/*
 * Checks the game's APK update: downloading into metoo on external storage, resuming from a .tmp
 * file, reporting progress in percent and installing. It also checks the background update, which
 * needs Wi-Fi and a newer version. Before each test the served folder gets a 150000-byte APK from
 * a seeded Random, so downloaded bytes can be compared exactly. A finished update shows up as the
 * install intent, the last one in phone.sent.
 */
package com.pelrirel.cardgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.pelrirel.host.StubServers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UpdateTest extends JobTest {

    private static final String LINK = "http://pdkact2.cardgame-server.example:7017/apk/metoo30.apk";
    private File metoo;
    private byte[] apk;

    @Before
    public void serveVersion30() throws Exception {
        File served = Files.createTempDirectory("apks").toFile();
        // The servers find their files through this system property, which later tests point
        // elsewhere to serve other content.
        System.setProperty("stub.apk.dir", served.getPath());
        apk = new byte[150000];
        new Random(30).nextBytes(apk);
        Files.write(new File(served, "metoo30.apk").toPath(), apk);
        metoo = new File(Environment.getExternalStorageDirectory(), "metoo");
    }

    private Intent installer() {
        // The newest sent intent, or null while none has been sent.
        return phone.sent.isEmpty() ? null : phone.sent.get(phone.sent.size() - 1);
    }

    @Test
    public void updateDownloadsTheVersionThenInstallsIt() throws Exception {
        game.checkupdateVerSion(LINK, "30", 1);
        assertTrue(phone.until(() -> installer() != null, 15000));
        assertEquals("application/vnd.android.package-archive", installer().getType());
        assertTrue(installer().getDataString().endsWith("/metoo/metoo30.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(metoo, "metoo30.apk").toPath()));
        // A finished download reads 100, and isupdate is set.
        assertEquals("100", game.getDownSizeToC());
        assertTrue(game.isupdate);
    }

    @Test
    public void anApkAlreadyThereIsInstalledWithoutADownload() throws Exception {
        metoo.mkdirs();
        Files.write(new File(metoo, "metoo30.apk").toPath(), new byte[] {1});
        // The link names a file the server doesn't have, so the install can only come from the APK
        // already in metoo, and progress stays at 0.
        game.checkupdateVerSion("http://pdkact2.cardgame-server.example:7017/apk/none.apk", "30", 1);
        phone.settle(0);
        assertTrue(installer().getDataString().endsWith("/metoo/metoo30.apk"));
        assertEquals("0", game.getDownSizeToC());
    }

    /** The download's progress as the game reads it, until the version is kept as an APK. */
    private List<Integer> progressUntilKept() throws Exception {
        // Runs main-looper tasks one at a time and records the percent after each, stopping when
        // the final APK exists or after 15 seconds.
        List<Integer> progress = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (!new File(metoo, "metoo30.apk").exists() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                progress.add(Integer.valueOf(game.getDownSizeToC()));
            }
        }
        return progress;
    }

    @Test
    public void aDroppedDownloadResumesAndReportsAtMostAHundred() throws Exception {
        // The connection drops after 120000 of 150000 bytes; the resumed request must start at
        // that byte, and the joined file must equal the original.
        StubServers.dropNextDownloadAfter(120000);
        game.checkupdateVerSion(LINK, "30", 1);
        List<Integer> progress = progressUntilKept();
        assertTrue(logged("CommonDownload", "startPosition:120000"));
        for (int percent : progress) {
            assertTrue(progress.toString(), percent >= 0 && percent <= 100);
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(metoo, "metoo30.apk").toPath()));
    }

    @Test
    public void aLargeResumedDownloadReportsAtMostAHundred() throws Exception {
        // A 22000000-byte APK with 21900000 bytes already kept, 99.5 percent done, checks that a
        // resume over large sizes still reports 0 to 100.
        metoo.mkdirs();
        try (RandomAccessFile served = new RandomAccessFile(new File(System.getProperty("stub.apk.dir"), "metoo30.apk"), "rw");
                RandomAccessFile partial = new RandomAccessFile(new File(metoo, "metoo30.apk.tmp"), "rw")) {
            served.setLength(0);
            served.setLength(22000000);
            partial.setLength(21900000);
        }
        game.checkupdateVerSion(LINK, "30", 1);
        List<Integer> progress = progressUntilKept();
        assertTrue(progress.toString(), progress.stream().allMatch(percent -> percent >= 0 && percent <= 100));
        assertEquals(22000000, new File(metoo, "metoo30.apk").length());
    }

    @Test
    public void aResumedDownloadCopesWithAWholeAnswerOrNothingLeft() throws Exception {
        metoo.mkdirs();
        // The partial file holds the first 50000 bytes, but the server answers the range request
        // with the whole file; the result must still equal the APK exactly.
        Files.write(new File(metoo, "metoo30.apk.tmp").toPath(), Arrays.copyOf(apk, 50000));
        StubServers.ignoreNextRange();
        game.checkupdateVerSion(LINK, "30", 1);
        assertTrue(phone.until(() -> installer() != null, 15000));
        assertArrayEquals(apk, Files.readAllBytes(new File(metoo, "metoo30.apk").toPath()));

        Files.write(new File(System.getProperty("stub.apk.dir"), "metoo31.apk").toPath(), apk);
        // Here the .tmp already holds every byte, so nothing is left to fetch, and the file must
        // still be completed and installed.
        Files.write(new File(metoo, "metoo31.apk.tmp").toPath(), apk);
        game.checkupdateVerSion(LINK.replace("30", "31"), "31", 1);
        assertTrue(phone.until(() -> installer().getDataString().endsWith("/metoo/metoo31.apk"), 15000));
        assertArrayEquals(apk, Files.readAllBytes(new File(metoo, "metoo31.apk").toPath()));
    }

    @Test
    public void backgroundUpdateOnWifiDownloadsAndDropsAForeignApk() {
        assertFalse(metoo.exists());
        game.backgroundUpdate();
        // The served APK's signature doesn't match, so the background download is discarded,
        // leaving neither the APK nor its .tmp.
        assertTrue(phone.until(() -> logged("BackgroundUpdate", "downloadHandler signature mismatch"), 15000));
        assertTrue(logged("BackgroundUpdate", "version:30"));
        assertFalse(new File(metoo, "metoo30.apk").exists());
        assertFalse(new File(metoo, "metoo30.apk.tmp").exists());
    }

    @Test
    public void backgroundUpdateWithoutWifiOrANewerVersionDownloadsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi reported disconnected, the background update stops at the Wi-Fi check.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        game.backgroundUpdate();
        assertTrue(phone.until(() -> logged("BackgroundUpdate", "isWifiOpen:false"), 15000));

        // An empty served folder offers no newer version, so the check ends and no download
        // starts.
        System.setProperty("stub.apk.dir", Files.createTempDirectory("none").toString());
        game.backgroundUpdate();
        assertTrue(phone.until(() -> logged("BackgroundUpdate", "checkHandler no need to update"), 15000));
        assertFalse(logged("CommonDownload", "run URL"));
    }
}

package com.pelrirel.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class PhoneQuestionsTest extends JobTest {

    /**
     * getFriendIconExist answers "1" or "0" by whether the named file exists under
     * getFriendSdPath; the two zero arguments don't affect the answer here.
     */
    @Test
    public void answersFromTheManifestAndTheSdCard() throws Exception {
        assertEquals("daiji_275", game.getdataCid());
        assertEquals("27", game.getdataVersionCode());
        assertEquals("2.7.0", game.getdataVersionName());
        assertTrue(new File(game.getFriendSdPath(), "12.png").createNewFile());
        assertEquals("1", game.getFriendIconExist("12.png", 0, 0));
        assertEquals("0", game.getFriendIconExist("13.png", 0, 0));
        assertEquals("1", game.getExistSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("0", game.getExistSDCard());
    }

    @Test
    public void accountIsKeptOnTheSdCardAndPasswordInTheApp() {
        game.saveAccount("alice");
        game.savePassword("s3cret");
        assertEquals("alice", game.getAcccount());
        assertEquals("s3cret", game.getPassword());
        // The account is written to metoo/LocalShareA.mt on external storage, while no
        // LocalShareP.mt appears there, so the password is kept elsewhere.
        File metoo = new File(Environment.getExternalStorageDirectory(), "metoo");
        assertTrue(new File(metoo, "LocalShareA.mt").isFile());
        assertFalse(new File(metoo, "LocalShareP.mt").exists());

        // With storage removed, saving bob has no visible effect and reading gives "". Remounting
        // brings back alice, so the failed save overwrote nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        game.saveAccount("bob");
        assertEquals("", game.getAcccount());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("alice", game.getAcccount());
    }

    @Test
    public void macAskedWithWifiOffLeavesWifiOff() {
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiInfo info = wifi.getConnectionInfo();
        // With Wi-Fi off and a null MAC, the answer must be "" and asking must not switch Wi-Fi
        // on.
        shadowOf(info).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("", game.getdataMac());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void theGameDrivesTheEnginesTextField() {
        game.setHintText("请输入昵称");
        game.setInputBut(EditorInfo.IME_ACTION_DONE);
        // The two type arguments must end up combined with OR in the field's input type.
        game.setInputType(InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        phone.settle(0);
        // The engine's text field is expected as the first child of the content view.
        EditText field = (EditText) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("请输入昵称", field.getHint().toString());
        assertEquals(EditorInfo.IME_ACTION_DONE, field.getImeOptions());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        // After these calls the keyboard status reads 1.
        assertEquals(1, game.getInputKeyboardStatus());
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume keys are consumed and move the music stream one step each, so one up and two
        // downs leave it one below where it started.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(before - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

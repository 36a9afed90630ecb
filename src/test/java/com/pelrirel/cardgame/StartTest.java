/*
 * Checks what starting the game does: registering the phone's identifiers with the server, holding
 * a wake lock, reading the battery, and initializing push and the SMS pay SDK. It also checks that
 * destroying the activity lets the lock go.
 */
package com.pelrirel.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.pelrirel.host.StubServers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class StartTest extends JobTest {

    @Test
    public void startRegistersThePhoneHoldsTheScreenAndReadsTheBattery() throws Exception {
        // Registration is sent on a background request, so the test polls for up to ten seconds.
        assertTrue(phone.until(() -> !StubServers.registrations.isEmpty(), 10000));
        JSONObject registration = StubServers.registrations.get(0);
        assertEquals("867530912345678", registration.getString("imei"));
        assertEquals("daiji_275", registration.getString("cid"));
        assertEquals("27", registration.getString("versionCode"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(75, game.getBatteryLifePercent());
        assertTrue(logged("PushManager", "initialize com.pelrirel.cardgame"));
        assertTrue(logged("SkyPayApi", "预取价格完成"));
    }

    @Test
    public void leavingTheGameLetsTheScreenGo() {
        // A second activity built here can be torn down without touching the shared game; its lock
        // is the latest one created.
        ActivityController<Client_ZJH> again = Robolectric.buildActivity(Client_ZJH.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        again.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }
}

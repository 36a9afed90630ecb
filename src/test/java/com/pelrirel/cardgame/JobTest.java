package com.pelrirel.cardgame;

import static org.junit.Assert.assertTrue;

import com.pelrirel.host.Phone;
import com.pelrirel.host.ShadowNativeCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the game on the stand-in phone, as the start command does, before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected Phone phone;
    protected Client_ZJH game;

    @Before
    public void startGame() throws Exception {
        phone = Phone.start();
        game = phone.game();
    }

    /** The native game's calls of that name so far, as "native name(args)". */
    protected static List<String> nativeCalls(String name) {
        List<String> calls = new ArrayList<String>();
        for (String call : ShadowNativeCall.calls) {
            if (call.startsWith("native " + name + "(")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** Waits for the native game's first call of that name. */
    protected String awaitNative(String name) {
        assertTrue(name + " never reached the game", phone.until(() -> !nativeCalls(name).isEmpty(), 15000));
        return nativeCalls(name).get(0);
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}

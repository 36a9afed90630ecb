/*
 * Checks the pages and intents the game opens from its native side: the events and exchange pages
 * in a WebView activity, the share chooser and the browser portal. Each test calls a game entry
 * point, lets the phone settle, and then inspects either the top activity's WebView URL or the
 * intents in phone.sent. Native callbacks are counted through nativeCalls.
 */
package com.pelrirel.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;

import com.pelrirel.host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PagesTest extends JobTest {

    /**
     * The URL-encoded start of a JSON object with uid 7, which the pages must carry right after
     * the query mark.
     */
    private static final String USER = "{%22uid%22:%227%22";

    private String page() {
        // Reads the last URL the WebView was told to load, so the result reflects loadUrl calls
        // rather than navigation inside the page.
        return shadowOf((WebView) phone.top().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void eventsPageCarriesThePhonesInfoAndTellsTheGameOnLeaving() {
        game.startActivitysAndExchange(USER, 1, 7);
        phone.settle(0);
        Activity events = phone.top();
        assertTrue(events instanceof GameActivitysActivity);
        // The pattern accepts any host number from 0 to 5 and leaves the ptid value and the fields
        // after netTpye open.
        assertTrue(page(), page().matches("http://pdkact[0-5]\\.cardgame-server\\.example:7017/cardgame/pdk/toActivesPage\\?"
                + "\\{%22uid%22:%227%22,%22pdid%22:%223%22,%22csid%22:%22daiji_275%22,%22ptid%22:%22.*"
                + ",%22versionCode%22:%2227%22,%22netTpye%22:%22WIFI%22,.*}"));
        // The events page, type 1, hides the records button; the exchange page, type 2, shows it.
        assertEquals(View.INVISIBLE, events.findViewById(R.id.records).getVisibility());

        WebView web = events.findViewById(R.id.webView);
        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP, and it must replace the page with the
        // bundled 404 asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", page());
        assertEquals("file:///android_asset/404.html", page());

        // Back notifies the game exactly once and finishes the activity.
        events.findViewById(R.id.back).performClick();
        assertEquals(1, nativeCalls("JavaGameActivitys").size());
        assertTrue(events.isFinishing());
    }

    @Test
    public void exchangePageShowsRecordsAndGoesBackThroughThem() {
        game.startActivitysAndExchange(USER, 2, 7);
        phone.settle(0);
        Activity exchange = phone.top();
        String first = page();
        assertTrue(first, first.contains("/cardgame/pdk/toExchangesPage?" + USER));
        assertEquals(View.VISIBLE, exchange.findViewById(R.id.records).getVisibility());

        // On the exchange page, the first back only returns from records to the first URL without
        // notifying the game. The second back reaches the game.
        exchange.findViewById(R.id.records).performClick();
        assertTrue(page().contains("/cardgame/pdk/toExchangeRecords?" + USER));
        exchange.findViewById(R.id.back).performClick();
        assertEquals(first, page());
        assertEquals(0, nativeCalls("JavaGameActivitys").size());
        exchange.findViewById(R.id.back).performClick();
        assertEquals(1, nativeCalls("JavaGameActivitys").size());
    }

    @Test
    public void shareOffersOnlyTheKnownAppsAndWeixinGetsItsOwnText() {
        // An installed app outside the known list must not appear among the chooser's targets.
        Phone.addShareApp("com.example.notes", "com.example.notes.NewNote");
        game.startShareActivityNew("我赢了！", 1, 7);
        phone.settle(0);
        Intent chooser = phone.sent.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> targets = new ArrayList<Intent>();
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        // The chooser's main intent and its initial intents together form the target list, in the
        // order the game built them.
        for (Parcelable other : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) other);
        }
        List<String> packages = new ArrayList<String>();
        for (Intent target : targets) {
            packages.add(target.getPackage());
        }
        assertEquals(List.of("com.sina.weibo", "com.android.mms", "com.tencent.mm", "com.tencent.mobileqq"), packages);
        // The first target, com.sina.weibo, gets the text plus the APK link. The third,
        // com.tencent.mm, gets a longer text and the site link.
        assertEquals("我赢了！http://www.share-site.example/res/runfast.apk", targets.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("我赢了！（点网址链接-选右上角-在浏览器中打开-点击下载）http://www.share-site.example",
                targets.get(2).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithNoKnownAppOpensNoChooser() {
        // With every known share app unregistered, only the unknown app is left, and no chooser
        // may be started at all.
        for (String app : List.of("com.sina.weibo", "com.android.mms", "com.tencent.mm", "com.tencent.mobileqq")) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(Phone.SHARE, app);
        }
        Phone.addShareApp("com.example.notes", "com.example.notes.NewNote");
        game.startShareActivityNew("", 1, 7);
        phone.settle(0);
        assertTrue(phone.sent.isEmpty());
    }

    @Test
    public void portalOpensInTheBrowser() {
        game.openUrl();
        phone.settle(0);
        assertEquals(Intent.ACTION_VIEW, phone.sent.get(0).getAction());
        assertEquals("http://m.game-portal.example/", phone.sent.get(0).getDataString());
        // No package is set, so the system picks the browser.
        assertNull(phone.sent.get(0).getPackage());
    }
}

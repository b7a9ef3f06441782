/*
 * Robolectric tests of the launched activity: the shop list and totals built from the assets, the
 * options menu switching sections, back-key handling, the touch and route answers, the PayPal
 * token fetch and the lines logged by the analytics tracker. Each test launches a fresh activity
 * through AppTestCase with the stub server already running.
 */
package com.dravero.android.sc_EVHTS.app_30398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alvetra.android.caponate.Section;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.tools.PayPalManager;
import com.alvetra.android.caponate.tools.TrackManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestCase {

    @Test
    public void start() {
        App app = launch().get();
        // Prints every shown text to the test output; it checks nothing.
        for (TextView text : texts(app.findViewById(android.R.id.content))) System.out.println(text.getText());

        assertEquals("Coffee  2.50 EUR", text(app, "Coffee", 0).getText().toString());
        assertEquals("Total: 0.00 EUR", text(app, "Total", 0).getText().toString());
        text(app, "Check out with PayPal", 0);
        text(app, "Add", 0).performClick();
        // Add index 2 is the third product; a total of 5.70 is Coffee's 2.50 plus that product's
        // 3.20.
        text(app, "Add", 2).performClick();
        assertEquals("Total: 5.70 EUR", text(app, "Total", 0).getText().toString());
        // The amount sent to the payment server is the same two-decimal text as the label.
        assertEquals("5.70", PayPalManager.amount);
    }

    @Test
    public void optionsMenuShowsTheChosenSection() throws Exception {
        App app = launch().get();
        Section shop = SectionManager.instance.section;
        RoboMenu menu = new RoboMenu(app);

        // section.titles holds two lines, so the menu gets two items and the second, "Offers", has
        // id 1.
        assertTrue(app.onPrepareOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Offers", menu.getItem(1).getTitle());
        ((RoboMenuItem) menu.getItem(1)).click();
        // showSection always builds a new ShopSection, so the instance changes even though the
        // kind of section does not.
        assertNotSame(shop, SectionManager.instance.section);
        // Polled because the tracking log line may be written from another thread.
        await(() -> ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.endsWith("/Section/Offers")));
    }

    @Test
    public void backLeavesTheTransactionViewThenTheApp() {
        App app = launch().get();
        ((ShopSection) SectionManager.instance.section).setView("transaction_KO");

        // The first back leaves the transaction view for the products and is consumed.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        text(app, "Total", 0);
        // On the products view the section no longer consumes back, so a full key press finishes
        // the activity.
        assertFalse(App.caponate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(app.isFinishing());
    }

    @Test
    public void touchFocusAndRoute() {
        App app = launch().get();
        // Set first so the assertion shows that gaining window focus clears the flag.
        SectionManager.instance.section.endingSection = true;

        assertFalse(app.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        app.onWindowFocusChanged(true);
        assertFalse(SectionManager.instance.section.endingSection);
        assertFalse(app.isRouteDisplayed());
    }

    @Test
    public void payPalLibraryGivesTheDeviceTokenOrAnError() throws Exception {
        // Cleared so that only a token fetched by this launch satisfies the wait.
        PayPalManager.deviceReferenceToken = null;
        launch();
        await(() -> PayPalManager.deviceReferenceToken != null && PayPalManager.deviceReferenceToken.startsWith("DRT-"));

        // An empty app id keeps the stub PayPal library from initializing, and the app reports the
        // failure with a toast.
        server.paypalAppId = "";
        launch();
        await(() -> "PayPal Error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void analyticsTracksTheShownSection() throws Exception {
        launch();
        TrackManager.trackEvent("shop", "add", "Coffee", 1);
        // Stopping the session is what writes the "stop" line checked below.
        TrackManager.stop();

        await(() -> ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.equals("page UA-30398-1 /Section/Shop")));
        String logs = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
        assertTrue(logs, logs.contains("session UA-30398-1"));
        assertTrue(logs, logs.contains("page UA-30398-1 /DataView/ShopSection"));
        assertTrue(logs, logs.contains("event UA-30398-1 shop/add/Coffee/1"));
        assertTrue(logs, logs.contains("stop UA-30398-1"));
    }
}

/*
 * Tests the PayPal checkout against the stub server: the cart data sent, the URL the web view
 * loads, the loader shown and hidden, the return URL failing while the server leaves payment
 * Pending and succeeding once it is paid, an empty cart refused, and a reply that is not JSON.
 * checkout() prepares a two-item cart and opens the checkout page for the tests that need it.
 */
package com.dravero.android.sc_EVHTS.app_30398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.tools.PayPalManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CheckoutTest extends AppTestCase {

    /** Adds Coffee and Tea, clicks the PayPal button and answers the web view that opens. */
    App checkout() throws Exception {
        PayPalManager.deviceReferenceToken = null;
        App app = launch().get();
        // The checkout URL carries the device reference token, so the tests wait for the library
        // to deliver it.
        await(() -> PayPalManager.deviceReferenceToken != null);
        text(app, "Add", 0).performClick();
        // Add indexes 0 and 1 are Coffee and Tea, giving 2.50 + 1.80 = 4.30.
        text(app, "Add", 1).performClick();
        text(app, "Check out with PayPal", 0).performClick();
        // Runs the work posted to the main looper so the web view and loader state are settled
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    static WebView web(App app) {
        // The content view's first child is whatever setContentView last installed, the web view
        // after checkout.
        return (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void payPalButtonOpensTheCheckoutPage() throws Exception {
        App app = checkout();
        WebView web = web(app);

        assertEquals(1, server.checkouts.size());
        String data = server.checkouts.get(0);
        // The 4.30 total and the items string match what updateTotal and prepareCartString produce
        // for this cart.
        assertTrue(data, data.contains("amount:4.30, currency:\"EUR\",items:[{name:\"Coffee\", price:2.50, quantity:1},{name:\"Tea\", price:1.80, quantity:1}]"));
        assertEquals(server.base + "/paypal/checkout?cmd=_express-checkout-mobile&drt=" + PayPalManager.deviceReferenceToken
                + "&token=" + PayPalManager.checkoutToken, shadowOf(web).getLastLoadedUrl());
        assertTrue(PayPalManager.checkoutToken.startsWith("EC-"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Simulating the page finish sends message 1, and idling runs the handler that dismisses
        // the loader.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returnFromPayPalCompletesThePaymentOnceItIsPaid() throws Exception {
        App app = checkout();
        WebViewClient client = shadowOf(web(app)).getWebViewClient();

        // The checkout URL has no PayerID, so it is left to load in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web(app), server.base + "/paypal/checkout?cmd=_express-checkout-mobile"));
        assertTrue(client.shouldOverrideUrlLoading(web(app), "https://return.example/?token=" + PayPalManager.checkoutToken + "&PayerID=X"));
        // The server answers Pending while paid is false, so doPayment fails and the failure view
        // is shown.
        text(app, "Payment failed", 0);

        server.paid = true;
        // Back returns to the products with the cart untouched, so the second checkout gets a new
        // token for the same items.
        app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        text(app, "Check out with PayPal", 0).performClick();
        client.shouldOverrideUrlLoading(web(app), "https://return.example/?token=" + PayPalManager.checkoutToken + "&PayerID=X");
        text(app, "Payment completed", 0);
        app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Only the successful payment emptied the cart and reset the total.
        assertEquals("Total: 0.00 EUR", text(app, "Total", 0).getText().toString());
    }

    @Test
    public void emptyCartIsRefused() throws Exception {
        App app = launch().get();
        text(app, "Check out with PayPal", 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With amount "0.00" the server refuses setCheckout, so nothing is recorded and the
        // failure view shows without the loader left open.
        text(app, "Payment failed", 0);
        assertTrue(server.checkouts.isEmpty());
        assertFalse(ShopSection.shouldShowKO);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void replyThatIsNotJsonFailsThePayment() throws Exception {
        launch();
        server.paymentReply = "<html>Service unavailable</html>";

        // A non-JSON reply makes getDetails give an empty string and doPayment false.
        assertEquals("", PayPalManager.getDetails());
        assertFalse(PayPalManager.doPayment("PAYER", "EC-1", "4.30"));
    }
}

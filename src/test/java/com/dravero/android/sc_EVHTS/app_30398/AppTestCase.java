package com.dravero.android.sc_EVHTS.app_30398;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvetra.android.caponate.tools.GCMManager;
import com.alvetra.android.caponate.tools.PayPalManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platform.StubServer;

/** Starts the stub server, points the app at it and launches the App activity as Robolectric does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        GCMManager.URL = server.base + "/api/registrations";
        PayPalManager.URL = server.base + "/paypal/ec";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<App> launch() {
        return Robolectric.buildActivity(App.class).setup();
    }

    /** The texts shown, buttons included, in screen order. */
    protected static List<TextView> texts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The n-th text shown that starts with prefix. */
    protected static TextView text(App app, String prefix, int n) {
        for (TextView text : texts(app.findViewById(android.R.id.content)))
            if (text.getText().toString().startsWith(prefix) && n-- == 0) return text;
        throw new AssertionError("no text " + prefix);
    }

    /** Waits up to 5 s for a background thread of the app, running the main looper meanwhile. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

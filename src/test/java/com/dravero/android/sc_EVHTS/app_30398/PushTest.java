/*
 * Tests GCM push registration against the stub server: the first launch only registers locally,
 * the second posts the registration to the push server, and a third posts nothing more. A refused
 * registration is retried GCMManager.MAX_ATTEMPTS times and then unregistered; an empty sender id
 * means no notifications; destroying the activity cancels a pending registration task.
 */
package com.dravero.android.sc_EVHTS.app_30398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.alvetra.android.caponate.tools.GCMManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTestCase {

    @Test
    public void secondStartRegistersOnThePushServer() throws Exception {
        App app = launch().get();
        String regId = GCMRegistrar.getRegistrationId(app);
        // The stub registrar builds the id from the sender id read from app.data.
        assertTrue(regId.startsWith("303980000001-"));
        // The first launch makes no request to the push server.
        assertEquals(0, server.pushAttempts);

        launch();
        await(() -> GCMRegistrar.isRegisteredOnServer(app));
        // The server records the app id and the registration token it was sent.
        assertEquals("[30398 " + regId + "]", server.registrations.toString());

        launch();
        // A fixed sleep, since this checks that nothing more happens; the count stays 1 because
        // the device is already registered on the server.
        Thread.sleep(200);
        assertEquals(1, server.pushAttempts);
    }

    @Test
    public void refusedRegistrationIsRetriedThenUnregistered() throws Exception {
        App app = launch().get();
        server.refusePush = true;

        launch();
        await(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
        assertEquals(GCMManager.MAX_ATTEMPTS, server.pushAttempts);
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void emptySenderIdMeansNoNotifications() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        new DataOutputStream(data).writeUTF("");
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));

        assertFalse(GCMManager.getInstance().hasNotifications(dis));
        // Both an empty sender id and the exhausted stream give no notifications.
        assertFalse(GCMManager.getInstance().hasNotifications(dis));
    }

    @Test
    public void destroyCancelsThePendingRegistration() throws Exception {
        launch();
        // The latch holds the server's push handler so the registration task is still running when
        // the activity is destroyed.
        server.pushHeld = new CountDownLatch(1);
        ActivityController<App> second = launch();
        AsyncTask<Void, Void, Void> task = GCMManager.getInstance().mRegisterTask;

        second.destroy();
        assertTrue(task.isCancelled());
        // Releases the held handler thread.
        server.pushHeld.countDown();
    }
}

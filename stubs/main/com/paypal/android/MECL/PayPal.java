// Stand-in for the PayPal library, which no registry serves: it initializes for a non-empty app id
// and hands a new device reference token to the listener.
package com.paypal.android.MECL;

import android.content.Context;

import java.util.UUID;

public class PayPal {

    static PayPal instance;

    boolean initialized;
    String language;

    public static synchronized PayPal getInstance() {
        if (instance == null)
            instance = new PayPal();
        return instance;
    }

    public static void fetchDeviceReferenceTokenWithAppID(Context context, String appID, int server, PayPalListener listener) {
        getInstance().initialized = appID != null && appID.length() > 0;
        if (getInstance().initialized)
            listener.receivedDeviceReferenceToken("DRT-" + UUID.randomUUID());
    }

    public boolean isLibraryInitialized() {
        return initialized;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public CheckoutButton getCheckoutButton(Context context, int type, int textType) {
        return new CheckoutButton(context);
    }
}

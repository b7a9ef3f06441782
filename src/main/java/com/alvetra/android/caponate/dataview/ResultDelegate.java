/*
 * Stores each token the PayPal library hands its listener in PayPalManager's static field, where
 * checkout code reads it later.
 */
package com.alvetra.android.caponate.dataview;

import com.alvetra.android.caponate.tools.PayPalManager;
import com.paypal.android.MECL.PayPalListener;

/** Receives the PayPal library's device reference token. */
public class ResultDelegate implements PayPalListener {

    public void receivedDeviceReferenceToken(String token){
        PayPalManager.deviceReferenceToken = token;
    }
}

// Stand-in for the PayPal library's token listener, which no registry serves.
package com.paypal.android.MECL;

public interface PayPalListener {

    void receivedDeviceReferenceToken(String token);
}

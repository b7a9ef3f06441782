// Stand-in for the PayPal library's CheckoutButton, which no registry serves: a button with a word on it.
package com.paypal.android.MECL;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

    public CheckoutButton(Context context) {
        super(context);
        setText("Check out with PayPal");
    }
}

/*
 * Builds the shop screen from the shop.products asset, counts Add clicks into a cart, and keeps
 * PayPalManager.amount equal to the cart total. Checkout runs through a web view: PayPal's return
 * URL carrying a PayerID triggers completePayment, which fetches the payer id, makes the payment
 * and shows a success or failure view. Only one view is shown at a time, chosen by name through
 * setView, and that name decides how the back key behaves.
 */
package com.alvetra.android.caponate.dataview;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvetra.android.caponate.Section;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.PayPalManager;
import com.alvetra.android.util.Util;

import org.json.JSONObject;

import java.util.Locale;

/** The shop: products of shop.products ("name;price" a line), a cart and a PayPal checkout. */
public class ShopSection extends Section {

    public static boolean shouldShowKO = false;
    /**
     * Set by App.onCreate from app.data before showSection builds the first shop, since the
     * constructor reads it for labels and the PayPal button.
     */
    public static String currency;

    /**
     * Parallel arrays indexed by product line; quantities holds the Add clicks per product.
     */
    String[] names;
    double[] prices;
    int[] quantities;

    /**
     * Name of the view last passed to setView, read by onKeyDown.
     */
    String view;
    ScrollView productsView;
    TextView totalView;
    TextView resultView;
    WebView webView;

    public ShopSection(){
        Activity activity = SectionManager.instance.activity;
        String[] products = Util.loadLines("shop.products");
        names = new String[products.length];
        prices = new double[products.length];
        quantities = new int[products.length];

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for(int i = 0; i < products.length; i++){
            // A line such as "Coffee;2.50" gives name "Coffee" and price 2.5, while the label
            // keeps the text "2.50", showing "Coffee  2.50 EUR".
            String[] fields = products[i].split(";");
            names[i] = fields[0];
            prices[i] = Double.parseDouble(fields[1]);

            LinearLayout row = new LinearLayout(activity);
            TextView product = new TextView(activity);
            product.setText(names[i] + "  " + fields[1] + " " + currency);
            // Width 0 with weight 1 lets the label take the row's spare width, pushing the Add
            // button to the right edge.
            row.addView(product, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button add = new Button(activity);
            add.setText("Add");
            // A final copy so each listener adds to its own row rather than to the loop's last
            // index.
            final int index = i;
            add.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    quantities[index]++;
                    updateTotal();
                }
            });
            row.addView(add);
            list.addView(row);
        }
        totalView = new TextView(activity);
        list.addView(totalView);
        // PayPalManager.instance must already exist; App.onCreate creates it before
        // showSection(0).
        list.addView(PayPalManager.instance.getButton(currency));
        productsView = new ScrollView(activity);
        productsView.addView(list);

        resultView = new TextView(activity);
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView web, String url){
                // Only the return URL that carries PayerID is taken over; other URLs, such as the
                // checkout page, load in the web view as usual.
                if(!url.contains("PayerID="))
                    return false;
                completePayment();
                return true;
            }

            public void onPageFinished(WebView web, String url){
                SectionManager.instance.loader_handler.sendEmptyMessage(1);
            }
        });

        // Runs before the first view is shown so the label reads "Total: 0.00 EUR" and amount is
        // "0.00" from the start.
        updateTotal();
        setView("products");
    }

    void updateTotal(){
        double total = 0;
        for(int i = 0; i < prices.length; i++)
            total += prices[i] * quantities[i];
        // Locale.US keeps a dot as separator; Coffee 2.50 plus Tea 1.80 gives "4.30", the same
        // text the label shows.
        PayPalManager.amount = String.format(Locale.US, "%.2f", total);
        totalView.setText("Total: " + PayPalManager.amount + " " + currency);
    }

    /** PayPal sent the buyer back: the payment is made, and the cart empties when it completed. */
    void completePayment(){
        // The payer id from getDetails, the checkout token and the current amount go together into
        // doPayment.
        String payerId = PayPalManager.getDetails();
        if(PayPalManager.doPayment(payerId, PayPalManager.checkoutToken, PayPalManager.amount)){
            // A fresh zeroed array empties the cart only on success; after a failure the items
            // stay for another try.
            quantities = new int[prices.length];
            updateTotal();
            setView("transaction_OK");
        }
        else
            setView("transaction_KO");
    }

    /** The cart's items for the payment server. */
    public String prepareCartString(){
        StringBuilder items = new StringBuilder("items:[");
        for(int i = 0; i < names.length; i++){
            if(quantities[i] == 0)
                continue;
            // A comma goes in only after a finished item, so the first item follows '[' directly
            // and zero-quantity products are skipped, e.g. items:[{name:"Coffee", price:2.50,
            // quantity:1},{name:"Tea", price:1.80, quantity:1}]; an empty cart gives items:[].
            if(items.charAt(items.length() - 1) == '}')
                items.append(',');
            // JSONObject.quote adds the quotes and escapes the name; the keys themselves stay
            // unquoted.
            items.append("{name:").append(JSONObject.quote(names[i]))
                 .append(", price:").append(String.format(Locale.US, "%.2f", prices[i]))
                 .append(", quantity:").append(quantities[i]).append('}');
        }
        return items.append(']').toString();
    }

    public void launchWeb(String url){
        // The web view is put on screen before loading so the checkout page shows as it arrives.
        setView("web");
        webView.loadUrl(url);
    }

    /** Shows "products", "web", "transaction_OK" or "transaction_KO". */
    public void setView(String name){
        view = name;
        if(name.equals("products"))
            SectionManager.instance.activity.setContentView(productsView);
        else if(name.equals("web"))
            SectionManager.instance.activity.setContentView(webView);
        else {
            // Any name other than products or web lands here, and only transaction_OK reads as
            // completed.
            resultView.setText(name.equals("transaction_OK") ? "Payment completed" : "Payment failed");
            SectionManager.instance.activity.setContentView(resultView);
        }
    }

    /** Back leaves the web and transaction views for the products. */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back on the products view returns false, leaving the key to the activity, which then
        // finishes.
        if(keyCode != KeyEvent.KEYCODE_BACK || view.equals("products"))
            return false;
        setView("products");
        return true;
    }
}

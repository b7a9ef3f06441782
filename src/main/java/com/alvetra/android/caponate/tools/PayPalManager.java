/*
 * Connects the PayPal MECL library to a payment server for the shop checkout, keeping all of its
 * state in static fields that its methods share. initPayPalManager initialises the library on a
 * worker thread. getButton first loads the PayPal environment, app id and base URL from the server
 * into server, appID and paypalURL. It then returns a checkout button whose click asks the server
 * for a checkout token and either opens the PayPal web page or shows the failure view. getDetails
 * and doPayment use a token to fetch the payer id and to execute the payment. Every server call is
 * a form POST to URL carrying an op name and a data field of JSON-like text, and a non-200 reply
 * is turned into an exception that is logged, leaving the method's default result.
 */
package com.alvetra.android.caponate.tools;

import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.ResultDelegate;
import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.util.Util;
import com.paypal.android.MECL.CheckoutButton;
import com.paypal.android.MECL.PayPal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalManager {
     
    /**
     * Assigned only by createInstance; getButton and initPayPalManager are called on an instance,
     * so createInstance comes first.
     */
    public static PayPalManager instance;
     
    /**
     * Written by the button click with setCheckout's result and read by getDetails; it is empty
     * when the checkout request failed.
     */
    public static String checkoutToken;
    /**
     * Read in this class only as the drt parameter of the checkout URL; nothing in this class
     * assigns it.
     */
    public static String deviceReferenceToken;
     
  /**
   * Environment value passed to fetchDeviceReferenceTokenWithAppID; getPaypalEnvironment replaces
   * it with the server's paypalEnvironment.
   */
  public static int server = 0;
  /**
   * Overwritten by paypalAppId in getPaypalEnvironment; initLibrary uses whatever value the field
   * holds when it runs.
   */
  public static String appID = "YOUR_PAYPAL_APP_ID";
   
  /**
   * Base of the web checkout address, filled by getPaypalEnvironment. It stays empty until that
   * call succeeds, and the click appends the drt and token parameters to it.
   */
  public static String paypalURL="";
   
  /**
   * setCheckout reads this field for the amount it sends; nothing in this class assigns it.
   */
  public static String amount;
   
  // The payment server's address.
  public static String URL = "https://payment.app-platform.example/paypal/ec";
    
    public static void createInstance(){
        instance = new PayPalManager();
    }
    
    /**
     * Looper.prepare gives this plain thread a Looper, which Toast.makeText and handler-based
     * library code need when called off the UI thread.
     */
    public void initPayPalManager(){
        
        Thread libraryInitializationThread = new Thread() {
            public void run() {
                Looper.prepare();

                PayPalManager.this.initLibrary();
                if (!PayPal.getInstance().isLibraryInitialized()) {
                    Toast.makeText(SectionManager.instance.activity, "PayPal Error", Toast.LENGTH_SHORT).show();
                }
            }
        };
        libraryInitializationThread.start();
    }
    
    /**
     * The device reference token request uses the current appID and server, and its result goes to
     * the ResultDelegate instead of being returned here.
     */
    private void initLibrary() {
         
          
          PayPal.fetchDeviceReferenceTokenWithAppID(SectionManager.instance.activity, appID, server, new ResultDelegate());
      
      PayPal payPal = PayPal.getInstance();
         
      // Language used by the PayPal library.
          payPal.setLanguage("en_US");
    }
    
    /**
     * getPaypalEnvironment makes a blocking network call on the calling thread before the button
     * is built, so server, appID and paypalURL hold server values when the call succeeded. After a
     * failure they keep their earlier values. The currency is captured for use when the button is
     * clicked.
     */
    public View getButton(final String currency){
        
        PayPal payPal;
        CheckoutButton launchPayPalButton;
        
        getPaypalEnvironment();
        payPal = PayPal.getInstance();
        
       // Button type 2, text type 0
       launchPayPalButton = payPal.getCheckoutButton(SectionManager.instance.activity, 2, 0);

        launchPayPalButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                
                // Message 0 goes to the loader handler before the blocking request. Message 1 is
                // sent only on the failure branch below.
                SectionManager.instance.loader_handler.sendEmptyMessage(0);
                // setCheckout blocks this click handler until the server answers. It sets
                // ShopSection.shouldShowKO only when the request itself fails, and the test below
                // reads that flag.
                checkoutToken=setCheckout(amount, currency, ((ShopSection)SectionManager.instance.section).prepareCartString());
                
                if(!ShopSection.shouldShowKO){
                    
                    // With paypalURL P, device token D and checkout token T, the opened address is
                    // P&drt=D&token=T.
                    String url = paypalURL+"&drt="+deviceReferenceToken+"&token="+checkoutToken;
                    
                    ((ShopSection)SectionManager.instance.section).launchWeb(url);
                }
                else{
                
                    SectionManager.instance.loader_handler.sendEmptyMessage(1);
                    
                    ((ShopSection)SectionManager.instance.section).setView("transaction_KO");
                    
                    // Resetting the flag lets the next click try again, because setCheckout only
                    // ever sets it to true.
                    ShopSection.shouldShowKO=false;
                }
                
            }
            
        }); 
 
        return launchPayPalButton;
    }
    
    /**
     * Posts op getPaypalEnvironment with the quoted app id and copies paypalEnvironment,
     * paypalAppId and paypalUrl from the JSON reply into the static fields, in that order.
     * Failures are only logged, and fields assigned before a missing key keep their new values.
     * For example, if paypalUrl is absent, server and appID are updated but paypalURL is not.
     */
    public static void getPaypalEnvironment() {
        String response_string="";         
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(URL);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            String data = "{idApp:\""+SectionManager.instance.app_id+"\"}";

            
            nameValuePairs.add(new BasicNameValuePair("op", "getPaypalEnvironment"));
            
            nameValuePairs.add(new BasicNameValuePair("data", data));
            
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpClient.execute(postMethod);
            
            String STATUS_CODE="";
            STATUS_CODE = String.valueOf(response.getStatusLine().getStatusCode());
            
            Log.i("LOG", "STATUS CODE: "+STATUS_CODE);
            
            // Throwing sends a non-200 reply to the outer catch, so it is handled the same way as
            // a network failure.
            if(!STATUS_CODE.equals("200")){
                throw new Exception();
            }
            else{
                Log.d("getPaypalEnviroment", "Succesfully getPaypalEnviroment");
                
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    
                    response_string = Util.loadLine(instream);
                    
                    instream.close();
                    
                    try {
                        
                        JSONObject json = new JSONObject(response_string);
                           
                        JSONArray jsonArray = json.names();
                        json.toJSONArray(jsonArray); 
                        
                        server=json.getInt("paypalEnvironment");
                        appID=json.getString("paypalAppId");
                        paypalURL=json.getString("paypalUrl");
                    } 
                    catch (JSONException ex) {
                    Log.e("JSON","There was an error parsing the JSON", ex);
                    }
                }   
            }   
            
        } catch (Exception e) {
            e.printStackTrace();
            }
    }
    
    /**
     * Posts op setCheckout with the app id, the static amount, the currency and the cart text
     * spliced in before the closing brace. With app id 7, amount 9.5, currency EUR and cart
     * items:[...], the data is {idApp:"7", amount:9.5, currency:"EUR",items:[...]}. The method
     * returns the checkout token, or an empty string on failure.
     */
    public static String setCheckout(String money, String currency, String cart) {
        String response_string="";         
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(URL);

        String checkout_token="";
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            String data = "{idApp:\""+SectionManager.instance.app_id+"\", amount:"+amount+", currency:\""+currency+"\","+cart+"}";

            
            nameValuePairs.add(new BasicNameValuePair("op", "setCheckout"));
            
            nameValuePairs.add(new BasicNameValuePair("data", data));
            
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpClient.execute(postMethod);
            
            String STATUS_CODE="";
            STATUS_CODE = String.valueOf(response.getStatusLine().getStatusCode());
            
            Log.i("LOG", "STATUS CODE: "+STATUS_CODE);
            
            if(!STATUS_CODE.equals("200")){
                throw new Exception();
            }
            else{
                Log.d("setCheckout", "Succesfully setCheckout");
                
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    
                    response_string = Util.loadLine(instream);
                    
                    instream.close();
                    
                    try {
                        
                        JSONObject json = new JSONObject(response_string);
                           
                        JSONArray jsonArray = json.names();
                        JSONArray values = json.toJSONArray(jsonArray);
                        
                        
                        
                        // The token is the value paired with the first name that names() returns.
                        // For a one-field reply such as {"TOKEN":"abc"}, the result is abc.
                        checkout_token=values.get(0).toString();
                    } 
                    catch (JSONException ex) {
                    // A parse error stops here without setting shouldShowKO, so the click still
                    // opens the web page, with an empty token.
                    Log.e("JSON","There was an error parsing the JSON", ex);
                    }
                }   
            }   
            
        } catch (Exception e) {
            e.printStackTrace();
            // Only network failures and non-200 replies reach this catch and set the failure flag.
            ShopSection.shouldShowKO=true;
            }
        
        return checkout_token;
    }
    
    /**
     * Sends the stored checkoutToken rather than a parameter and returns the reply's PAYERID
     * value. It returns an empty string on a non-200 reply, a parse error or a missing key.
     */
    public static String getDetails() {
        String response_string="";         
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(URL);
        
        String payerid="";
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            String data = "{idApp:\""+SectionManager.instance.app_id+"\", token:\""+checkoutToken+"\", }";

            
            nameValuePairs.add(new BasicNameValuePair("op", "getDetails"));
            
            nameValuePairs.add(new BasicNameValuePair("data", data));
            
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpClient.execute(postMethod);
            
            String STATUS_CODE="";
            STATUS_CODE = String.valueOf(response.getStatusLine().getStatusCode());
            
            Log.i("LOG", "STATUS CODE: "+STATUS_CODE);
            
            if(!STATUS_CODE.equals("200")){
                throw new Exception();
            }
            else{
                Log.d("getDetails", "Succesfully getDetails");
                
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    
                    response_string = Util.loadLine(instream);
                    
                    instream.close();
                    
                    try {
                        
                        JSONObject json = new JSONObject(response_string);
                           
                        JSONArray jsonArray = json.names();
                        json.toJSONArray(jsonArray);
                        
                        payerid=json.getString("PAYERID");
                    } 
                    catch (JSONException ex) {
                    Log.e("JSON","There was an error parsing the JSON", ex);
                    }
                }   
            }   
            
        } catch (Exception e) {
            e.printStackTrace();
            }
        
        return payerid;
    }
    
	/**
	 * Posts op doPayment with the token, the payer id and the amount. The amount goes in unquoted,
	 * so money has to be text that reads as a number. The method returns true only when
	 * PAYMENTINFO_0_PAYMENTSTATUS is exactly "Completed". Any other status, a missing field, a
	 * non-200 reply or an exception leaves paymentStatus empty or different, and the result is
	 * false.
	 */
	public static boolean doPayment(String payer_id, String checkout_token, String money) {
        String response_string="";         
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(URL);
        
        String paymentStatus="";
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            String data = "{idApp:\""+SectionManager.instance.app_id+"\", token:\""+checkout_token+"\", payerId:\""+payer_id+"\", amount:"+money+"}";

            
            nameValuePairs.add(new BasicNameValuePair("op", "doPayment"));
            
            nameValuePairs.add(new BasicNameValuePair("data", data));
            
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpClient.execute(postMethod);
            
            String STATUS_CODE="";
            STATUS_CODE = String.valueOf(response.getStatusLine().getStatusCode());
            
            Log.i("LOG", "STATUS CODE: "+STATUS_CODE);
            
            if(!STATUS_CODE.equals("200")){
                throw new Exception();
            }
            else{
                Log.d("doPayment", "Succesfully doPayment");
                
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    
                    response_string = Util.loadLine(instream);
                    
                    instream.close();
                    
                    try {
                        
                        JSONObject json = new JSONObject(response_string);
                           
                        JSONArray jsonArray = json.names();
                        json.toJSONArray(jsonArray);
                        
                        try{
                        // Each lookup sits in its own try, so a missing transaction id does not
                        // stop the status from being read below.
                        json.getString("PAYMENTINFO_0_TRANSACTIONID");
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        
                        
                        try{
                        paymentStatus=json.getString("PAYMENTINFO_0_PAYMENTSTATUS");
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    } 
                    catch (JSONException ex) {
                    Log.e("JSON","There was an error parsing the JSON", ex);
                    }
                }   
            }   
            
        } catch (Exception e) {
            e.printStackTrace();
            }
        
        // paymentStatus starts as an empty string and is never set to null, so this comparison
        // cannot throw.
        return paymentStatus.equals("Completed");
    }
   
}

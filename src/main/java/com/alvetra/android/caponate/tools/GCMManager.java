/*
 * Reads a GCM sender project id from a data stream and registers the device, first with GCM and
 * then with the push server, through one shared instance. hasNotifications has to run before
 * initGCM, because initGCM passes the stored projectID to GCMRegistrar.register. When GCM already
 * holds a registration id that the server has not yet recorded, initGCM posts that id from a
 * background AsyncTask through the static registerDevice. registerDevice retries up to
 * MAX_ATTEMPTS times and marks the device as registered on the server once a 200 reply arrives.
 */
package com.alvetra.android.caponate.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMManager {
    
    /**
     * Created lazily by getInstance on first use; later calls return this same object.
     */
    static GCMManager gcmManager;
    
    /**
     * Stays null until hasNotifications assigns it; initGCM hands it to GCM registration as the
     * sender id.
     */
    String projectID;
    
    public static GCMManager getInstance(){
        if(gcmManager == null)
            gcmManager = new GCMManager();
        
        return gcmManager;
    }
    
    InputStream is;
    public AsyncTask<Void, Void, Void> mRegisterTask;
    
    /**
     * Each call overwrites projectID with the next string read from the stream and returns true
     * exactly when that read gave a non-null value.
     */
    public boolean hasNotifications(DataInputStream dis){
        
        projectID = Util.getString(dis);

        if(projectID != null)
            return true;
        
        return false;
    }
    
    
    /**
     * Max number of server registration retries
     */
    public static final int MAX_ATTEMPTS = 5;
    
    /**
     * The push server's address
     */
    public static String URL = "https://push.app-platform.example/api/registrations";
    
    /**
     * Builds one form-encoded POST with op=add and a data field holding the app id, the GCM token
     * and the platform, then sends it until a 200 arrives or MAX_ATTEMPTS sends are used. It
     * returns the 200 response if one arrives, otherwise the last response received, which may be
     * non-200. It returns null if every attempt threw or the request could not be built.
     * Credentials are set only when both userName and password are non-null.
     */
    public static HttpResponse registerDevice(
      final Context context, String idApp, String regId, String userName, String password) {
        
        
        HttpClient httpClient = new DefaultHttpClient();
        
        // The cast holds because DefaultHttpClient extends AbstractHttpClient, and the
        // ANY_HOST/ANY_PORT scope offers these credentials to whichever host challenges.
        if(userName != null && password != null) ((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(userName, password));
        
        HttpPost postMethod = new HttpPost(URL);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            // idApp goes in unquoted and the token quoted, so idApp "42" and regId "abc" give
            // {idApp:42,token:"abc",platform:"android"}.
            String data = "{idApp:"+idApp+",token:\""+regId+"\",platform:\"android\"}";

            
            nameValuePairs.add(new BasicNameValuePair("op", "add"));
            
            nameValuePairs.add(new BasicNameValuePair("data", data));
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            
            // Once GCM returns a registration id, we need to register on our server
            // As the server might be down, we will retry it a couple times.
            HttpResponse response=null;
         
            // The same HttpPost and its repeatable form entity are resent on every pass with no
            // pause in between, so with MAX_ATTEMPTS at 5 there are at most five back-to-back
            // requests.
            for (int i = 0; i < MAX_ATTEMPTS; i++) {
                Log.d("GCMManager", "Attempt #" + (i + 1) + " to register");
                try {
                   
                    // If this throws, the catch below logs the error and the loop moves on, and
                    // response keeps the value from the previous attempt.
                    response = httpClient.execute(postMethod);
                    
                    String STATUS_CODE="";
                    STATUS_CODE = String.valueOf(response.getStatusLine().getStatusCode());
                    
                    Log.i("LOG", "STATUS CODE: "+STATUS_CODE);
                    
                    
                    // The status is compared as text, so only exactly 200 counts as success, and a
                    // 201 or 204 leads to another attempt.
                    if(STATUS_CODE.equals("200")){
                        // Device is now registered on our server.
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        Log.d("GCMManager", "Succesfully registered on server");
                        return response;
                    }   
                    // A refused reply releases the connection for the next try.
                    EntityUtils.consume(response.getEntity());
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    }
                
            }
            // Reached only when no attempt returned 200, so the caller must check the status
            // itself, as initGCM does.
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public String getProjectID(){
        return projectID;
    }
    
    /**
     * Uses SectionManager.instance.activity as the context throughout, so that activity must
     * already be set. checkDevice and checkManifest throw when the device or the manifest cannot
     * support GCM, and in that case nothing below runs.
     */
    public void initGCM(){
        
        GCMRegistrar.checkDevice(SectionManager.instance.activity);
        GCMRegistrar.checkManifest(SectionManager.instance.activity);
        
        final String regId = GCMRegistrar.getRegistrationId(SectionManager.instance.activity);
        
    
        // GCMRegistrar reports a missing registration as an empty id. register only starts an
        // asynchronous GCM request and returns no id, so this branch does not contact the push
        // server.
        if (regId.equals("")) {
            // Registers the application with GCM.
            GCMRegistrar.register(SectionManager.instance.activity, projectID);

        } else {
           
            
            // Checking if device is already registered on the server.
            if (GCMRegistrar.isRegisteredOnServer(SectionManager.instance.activity)) {
                Log.w("GCMManager", "Device is already registered.");
            } else {
                
                // Captured as a final local so the background task keeps using this activity even
                // if the field is reassigned later.
                final Context context = SectionManager.instance.activity;
                
                //    Try to register against our server
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    
                    @Override
                    protected Void doInBackground(Void... params) {
                        
                        // Runs off the UI thread because the HTTP attempts block. No credentials
                        // are passed, so the request carries no authentication.
                        HttpResponse response=registerDevice(context, SectionManager.instance.app_id, regId, null, null);
                        
                        // On a 200 reply, registerDevice has already set the registered-on-server
                        // flag, so nothing is left to do here.
                        if(response != null && String.valueOf(response.getStatusLine().getStatusCode()).equals("200")){
                            // Registered on our server.
                        }
                        else{
                            // Try unregister to try again later.
                            GCMRegistrar.unregister(context);
                        }
                        
                        return null;
                    }
                    
                    
                    @Override
                    protected void onPostExecute(Void result) {
                        // Clearing the field after the task finishes means a non-null
                        // mRegisterTask always refers to a task that has not yet completed.
                        mRegisterTask = null;
                    }
                    
                };
                
                mRegisterTask.execute(null, null, null);
            }
        }
    
    }

}

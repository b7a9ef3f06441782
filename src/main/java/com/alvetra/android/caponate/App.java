package com.alvetra.android.caponate;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.tools.GCMManager;
import com.alvetra.android.caponate.tools.PayPalManager;
import com.alvetra.android.caponate.tools.TrackManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.IOException;

/** The app engine: reads the app's settings from its assets and shows its sections. */
public class App {

    Activity activity;

    public static App createInstance(Activity activity){
        App app = new App();
        app.activity = activity;
        return app;
    }

    public void onCreate(Bundle savedInstanceState){
        SectionManager.instance = new SectionManager(activity);
        try {
            // app.data: app id, analytics id, GCM sender id, currency code
            DataInputStream dis = new DataInputStream(activity.getAssets().open("app.data"));
            SectionManager.instance.app_id = Util.getString(dis);
            String analyticsID = Util.getString(dis);
            if(analyticsID != null)
                TrackManager.start(analyticsID, activity);
            if(GCMManager.getInstance().hasNotifications(dis))
                GCMManager.getInstance().initGCM();
            ShopSection.currency = Util.getString(dis);
            dis.close();
        } catch (IOException e) {
            throw new IllegalStateException("app.data can't be read", e);
        }
        PayPalManager.createInstance();
        // The shop's PayPal button fetches the PayPal environment that the library starts with.
        SectionManager.instance.showSection(0);
        PayPalManager.instance.initPayPalManager();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        return SectionManager.instance.section.onKeyDown(keyCode, event);
    }

    /** No section consumes bare touches. */
    public boolean onTouchEvent(MotionEvent event){
        return false;
    }

    /** This app shows no map route. */
    public boolean isRouteDisplayed(){
        return false;
    }
}

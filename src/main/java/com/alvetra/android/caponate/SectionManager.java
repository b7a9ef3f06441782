/*
 * Keeps the one shared instance that App.onCreate creates before anything else reads it;
 * ShopSection, Command and Util reach the activity, loader and current section through this static
 * field. showSection replaces the current section with a new shop and reports both the section id
 * and the section's class name to TrackManager. The handler lets any thread show or hide the
 * progress dialog on the main looper.
 */
package com.alvetra.android.caponate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.tools.TrackManager;

public class SectionManager {

    public static SectionManager instance;

    public Activity activity;
    public String app_id;
    public Section section;
    public Command cmd = new Command();

    ProgressDialog loader;

    /** Message 0 shows the loader, 1 hides it. */
    public Handler loader_handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg){
            // Any value other than 0 dismisses; ShopSection's web client sends 1 whenever a page
            // finishes loading.
            if(msg.what == 0)
                loader.show();
            else
                loader.dismiss();
        }
    };

    public SectionManager(Activity activity){
        this.activity = activity;
        loader = new ProgressDialog(activity);
        loader.setMessage("Loading...");
    }

    /** Shows section id; the shop is the one kind of section. */
    public void showSection(int id){
        section = new ShopSection();
        TrackManager.trackSectionView(id);
        TrackManager.trackDataViewView(section.getClass().getSimpleName());
    }
}

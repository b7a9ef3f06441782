/*
 * Wraps the Google Analytics tracker in static methods. start opens a session with the given
 * account id, and stop and the tracking methods do nothing until start or getInstance has set
 * tracker. Section views look up a title by index in a list loaded on a background thread, and
 * fall back to the numeric id when the list cannot be loaded.
 */
package com.alvetra.android.caponate.tools;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.alvetra.android.util.Util;

public class TrackManager {
    
    public static GoogleAnalyticsTracker tracker;
    
    public static void start(String google_analytics_id, Context context){
        System.out.println("GOOGLE ANALYTICS:"+google_analytics_id);
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(google_analytics_id, 60, context);
    }
    
    /**
     * Setting tracker here without starting a session still switches on every tracking method
     * below.
     */
    public static GoogleAnalyticsTracker getInstance(){
        if(tracker==null){
            tracker = GoogleAnalyticsTracker.getInstance();
        }
        return tracker;
    }
    
    public static void stop() {
        if( tracker != null)
            tracker.stopSession();
    }
    
    public static void trackEvent(String category, String action, String label, int value) {
        if( tracker != null)
            tracker.trackEvent(category, action, label, value);
    }
    
    /**
     * Loads the titles on a new thread so the caller is not blocked. An out-of-range id, such as 5
     * when three titles exist, records nothing, while a failed load records "/Section/5".
     */
    public static void trackSectionView(final int id) {
        if( tracker != null){
            
            Thread thread = new Thread(){
                public void run(){
                    String[] section_titles = Util.loadLines("section.titles");
                    
                    if(section_titles != null){
                        
                        if(id>=0 && id<section_titles.length)
                            tracker.trackPageView("/Section/"+section_titles[ id ]);
                        
                        // Release the loaded titles before collecting garbage.
                        for (int i = section_titles.length - 1; i >= 0; i--){
                            section_titles[i] = null;
                        }
                        
                        section_titles=null;
                        
                        System.gc();
                    }
                    else{
                        tracker.trackPageView("/Section/"+id);
                    }
                }
                
            };
            thread.start();
        }
    }
    
    public static void trackDataViewView(String class_name) {
        if( tracker != null)
            tracker.trackPageView("/DataView/"+class_name);
    }
    
}

/*
 * Runs a map screen whose work is done by a shared caponate App object, which onCreate creates and
 * stores in a static field. Until that object exists, key and touch events and the route check
 * return false. The options menu is prepared by the current SectionManager command. When focus
 * returns, the current section's endingSection flag is cleared. On destroy, any pending GCM
 * registration task is cancelled before GCMRegistrar.onDestroy runs.
 */
package com.dravero.android.sc_EVHTS.app_30398;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.MapActivity;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.GCMManager;

public class App extends MapActivity
{

    static public Activity app;
    public static com.alvetra.android.caponate.App caponate;

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The object must be created here, before any input handler forwards to it.
        App.caponate = com.alvetra.android.caponate.App.createInstance(this);
        App.caponate.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // With no section or command, false is returned and the menu is not shown.
        if (SectionManager.instance != null && SectionManager.instance.cmd != null) return SectionManager.instance.cmd.prepareMenu(menu);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (caponate == null) return false;

        // Only keys the caponate object does not handle reach the default handling.
        if (caponate.onKeyDown(keyCode, event)) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The superclass result is ignored; only the caponate result is returned.
        super.onTouchEvent(event);
        if (caponate == null) return false;
        return caponate.onTouchEvent(event);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus && SectionManager.instance != null && SectionManager.instance.section != null)
        {
            SectionManager.instance.section.endingSection = false;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    protected boolean isRouteDisplayed()
    {
        if (caponate == null) return false;
        return caponate.isRouteDisplayed();
    }

    @Override
    protected void onDestroy()
    {
        if (GCMManager.getInstance().mRegisterTask != null)
        {
            // Passing true allows the running task to be interrupted.
            GCMManager.getInstance().mRegisterTask.cancel(true);
        }
        GCMRegistrar.onDestroy(this);
        super.onDestroy();
    }
}

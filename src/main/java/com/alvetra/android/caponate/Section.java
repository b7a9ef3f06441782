package com.alvetra.android.caponate;

import android.view.KeyEvent;

public class Section {

    public boolean endingSection;

    /** Whether the section consumed the key. */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }
}

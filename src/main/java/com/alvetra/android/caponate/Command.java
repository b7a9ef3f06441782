package com.alvetra.android.caponate;

import android.view.Menu;
import android.view.MenuItem;

import com.alvetra.android.util.Util;

public class Command {

    /** One item per section title; false, so that the menu stays hidden, when there are none. */
    public boolean prepareMenu(Menu menu){
        menu.clear();
        String[] titles = Util.loadLines("section.titles");
        if(titles == null || titles.length == 0)
            return false;

        for(int i = 0; i < titles.length; i++){
            menu.add(Menu.NONE, i, i, titles[i]).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                public boolean onMenuItemClick(MenuItem item){
                    SectionManager.instance.showSection(item.getItemId());
                    return true;
                }
            });
        }
        return true;
    }
}

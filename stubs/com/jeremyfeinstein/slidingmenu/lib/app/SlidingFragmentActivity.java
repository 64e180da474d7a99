/*
 * Replacement for the SlidingMenu library's SlidingFragmentActivity (the library is served by no
 * registry): a FragmentActivity whose window holds a SlidingMenu, the behind view under the
 * content. Written from this app's callers; only the members they use.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    /**
     * Nothing here checks that setBehindContentView was called, while the library throws in
     * onPostCreate when it was not.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    /** Puts the layout behind the content: it shows when the menu is opened. */
    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, slidingMenu, false));
    }

    /** Puts the layout above the menu. */
    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, slidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.setContent(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }
}

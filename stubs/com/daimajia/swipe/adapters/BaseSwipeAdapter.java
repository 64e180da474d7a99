/*
 * Replacement for AndroidSwipeLayout's BaseSwipeAdapter (the library is served by no registry):
 * rows are made by generateView when none is recycled and filled by fillValues. Written from this
 * app's callers; only the members they use.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    /** Id of the SwipeLayout inside the views that generateView makes. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    /**
     * Unlike the library's adapter, rows are never bound here, so getSwipeLayoutResourceId goes
     * unused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        fillValues(position, view);
        return view;
    }
}

/*
 * On process start, calls Logger.init and then LotViewManager.init with the application, before
 * any activity or service of the app runs.
 */
package info.memoryleaks.app;

import android.app.Application;

import info.memoryleaks.app.views.LotViewManager;

/**
 * Starts analytics and loads the lot colours once, when the app starts.
 */
public class ShoppingListApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(this);
        LotViewManager.init(this);
    }
}

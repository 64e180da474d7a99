/*
 * Keeps a connection to the ServerInfo service for as long as the activity is resumed, and places
 * the menu_frame layout behind the main content. The connection is opened in onResume and closed
 * in onPause. Subclasses reach the service only through getServerInfo and learn of changes through
 * the two abstract hooks. The bound flag records whether a binding is held, and serverInfo is set
 * only between the onServiceConnected callback and the next disconnect or pause.
 */
package info.memoryleaks.app.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.ServerInfo;

public abstract class ServerOwnerActivity extends SlidingFragmentActivity {
    private static final String TAG = ServerOwnerActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the view that lies behind the main content and is revealed when the sliding menu
        // opens.
        setBehindContentView(R.layout.menu_frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is asynchronous: serverInfo stays null until onServiceConnected runs, so bound
        // tells whether a binding is already held.
        if (!bound) {
            Intent intent = new Intent(this, ServerInfo.class);
            bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        try {
            if (bound) {
                // Subclass is told before unbinding, while getServerInfo still returns the
                // interface. A binding that has not connected yet is released too.
                if (serverInfo != null) {
                    onServerDisconnected();
                }
                unbindService(serviceConnection);
                bound = false;
                serverInfo = null;
            }
        } catch (Throwable e) {
            // Errors from the hook or from unbinding are only logged, and the finally block still
            // hands control to super.onPause, which the platform requires.
            Logger.logException(TAG, e);
        } finally {
            super.onPause();
        }
    }

    /**
     * Returns null before the first connect, after a disconnect and while paused, so callers must
     * check it.
     */
    protected IServerInfo getServerInfo() {
        return serverInfo;
    }

    private IServerInfo serverInfo = null;
    private boolean bound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into an IServerInfo, either the local object or a
            // proxy to another process.
            serverInfo = IServerInfo.Stub.asInterface(service);
            onServerConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service was lost while still bound. The subclass is told while serverInfo is
            // still set, then the binding is dropped and bound is cleared, so the next onResume
            // binds again.
            onServerDisconnected();
            serverInfo = null;
            unbindService(this);
            bound = false;
        }
    };

    protected abstract void onServerConnected();
    protected abstract void onServerDisconnected();
}

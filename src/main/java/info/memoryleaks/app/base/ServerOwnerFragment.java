/*
 * Gives a fragment the same service connection as ServerOwnerActivity, but the binding lasts from
 * onAttach until onDetach or onDestroy, whichever comes first. Binding and unbinding go through
 * the host activity's context, so the activity must still be reachable when the fragment releases
 * the connection. Subclasses implement onServerConnected and onServerDisconnected and read the
 * interface through getServerInfo, which is null whenever no connection is live.
 */
package info.memoryleaks.app.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import info.memoryleaks.app.Logger;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.ServerInfo;

public abstract class ServerOwnerFragment extends Fragment {
    private static final String TAG = ServerOwnerFragment.class.getName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!bound) {
            Intent intent = new Intent(activity, ServerInfo.class);
            // The binding is made on the activity, so every unbind below must go through the same
            // activity with the same serviceConnection object.
            bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDetach() {
        try {
            if (bound) {
                // Unbinds before notifying, but serverInfo is cleared only afterwards, so
                // getServerInfo is still non-null inside onServerDisconnected. A binding that has
                // not connected yet is released too.
                getActivity().unbindService(serviceConnection);
                if (serverInfo != null) {
                    onServerDisconnected();
                }
                bound = false;
                serverInfo = null;
            }
        } catch (Throwable e) {
            // A failure is logged and swallowed, so super.onDetach below still runs.
            Logger.logException(TAG, e);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            // Whichever of onDestroy and onDetach runs first releases the binding. The bound check
            // turns the second into a no-op.
            if (bound) {
                getActivity().unbindService(serviceConnection);
                if (serverInfo != null) {
                    onServerDisconnected();
                }
                bound = false;
                serverInfo = null;
            }
        } finally {
            // Unlike onDetach, this method does not catch failures, but super.onDestroy still runs
            // because it sits in a finally block.
            super.onDestroy();
        }
    }

    /**
     * Returns null until onServiceConnected has run, and again after any disconnect.
     */
    protected IServerInfo getServerInfo() {
        return serverInfo;
    }

    private IServerInfo serverInfo = null;
    private boolean bound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serverInfo = IServerInfo.Stub.asInterface(service);
            onServerConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The subclass hook runs before serverInfo is cleared. Then the binding is released
            // and bound is reset, so a later onAttach binds again.
            onServerDisconnected();
            serverInfo = null;
            getActivity().unbindService(this);
            bound = false;
        }
    };

    protected abstract void onServerConnected();
    protected abstract void onServerDisconnected();
}

/*
 * Bound Android service that returns the same binder to every client, a ServerInfoRealization
 * created from the base context on the first bind.
 */
package info.memoryleaks.app.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServerInfo extends Service {
    private static final String TAG = ServerInfo.class.getName();

    private IServerInfo.Stub binder = null;
    private IServerInfo.Stub getBinder(){
        if(binder == null) {
            binder = new ServerInfoRealization(getBaseContext());
        }

        return binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }
}

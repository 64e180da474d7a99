/*
 * Exercises IServerInfo through its generated Proxy against the real ServerInfo binder. Forwarding
 * Binders have no local interface, so every call and callback is marshalled through Parcels. The
 * tests cover null results and null arguments, and unregistering a listener whose proxy object
 * differs from the one that was added.
 */
package info.memoryleaks.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IServerInfo's error paths as another process sees them: every call is parcelled through the Proxy. */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoProxyTest {
    private IServerInfo remote;

    @Before
    public void bindThroughTheProxy() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerInfo.class);
        // setupService creates the service, and onBind returns the binder the calls are sent to.
        final IBinder service = Robolectric.setupService(ServerInfo.class).onBind(intent);
        // a binder with no local interface, as a binder from another process
        Binder wire = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes each parcelled call on unchanged, so the service decodes it as it would
                // from another process.
                return service.transact(code, data, reply, flags);
            }
        };
        // asInterface finds no local interface on the wire binder, so it returns the Proxy.
        remote = IServerInfo.Stub.asInterface(wire);
    }

    @Test
    public void anUnknownListComesBackAsNullAndANullLotChangesNothing() throws Exception {
        // Local id 42 has no list and comes back null, while list 1 is the seeded one.
        assertNull(remote.getLotlistByLocalId(42));
        assertEquals("Shopping list", remote.getLotlistByLocalId(1).serverLotList.getName());
        // A null lot crosses the wire without error and leaves all three seeded lots in place.
        remote.updateLot(null);
        assertEquals(3, remote.getAllLots(1).size());
    }

    @Test
    public void aListenerFromAnotherProcessIsRemovedByItsBinder() throws Exception {
        // A one-element array, so the anonymous listener can count calls.
        final int[] updates = {0};
        final IUpdateListListener listener = new IUpdateListListener.Stub() {
            @Override
            public void onAllListUpdateStart() {
            }

            @Override
            public void onAllListUpdateFinished() {
            }

            @Override
            public void onListUpdated(long listId) {
                updates[0]++;
            }

            @Override
            public void onListAddedOrRemoved() {
            }
        };
        Binder wire = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return listener.asBinder().transact(code, data, reply, flags);
            }
        };
        // each call unpacks the binder into a new proxy, as the service sees another process
        remote.addUpdateListListener(IUpdateListListener.Stub.asInterface(wire));
        remote.createList("Party");
        remote.removeUpdateListListener(IUpdateListListener.Stub.asInterface(wire));
        remote.createList("Work");
        // Only the create made while the listener was registered reached it. The removal took
        // effect even though it was given a different proxy for the same binder.
        assertEquals(1, updates[0]);
    }
}

/*
 * Defines a Binder IPC contract through which a client drives a list-and-item service. It covers
 * registration and login, listener registration, creating, reading, updating and removing lists
 * and their items, sharing a list by secret code, and syncing with the server. The nested Stub is
 * the service side: onTransact reads a transaction code, checks the interface token, unpacks the
 * arguments in a fixed order and calls the matching abstract method. The nested Proxy is the
 * client side: each method packs the token and arguments into a Parcel in that same order and
 * sends them under the same code. asInterface joins the two, returning the local object in-process
 * or wrapping a remote binder in a Proxy. Six calls that return a value block for a reply; the
 * rest are one-way.
 */
package info.memoryleaks.app.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.server.types.LotlistClient;

import java.util.List;

/**
 * Each method is a remote call, and RemoteException reports a failed transport, such as a dead
 * service process. Listener arguments travel as binders, so the service side can call back into
 * the caller's process.
 */
public interface IServerInfo extends IInterface {

    /**
     * Sent one-way with no reply, so the call returns before the service acts, and registration's
     * outcome never comes back as a return value. The service receives only the name, the password
     * and the requester's binder.
     */
    void requestRegistration (String userName, String userPassword,
                              IRequestListener requester) throws RemoteException;

    /**
     * One-way like registration, carrying the same three arguments in the same order.
     */
    void requestLogin (String userName, String userPassword,
                       IRequestListener requester) throws RemoteException;
    /**
     * One-way, and the request carries nothing but the interface token.
     */
    void logout () throws RemoteException;

    /**
     * Synchronous: the caller blocks until the service side writes a 1 or a 0 into the reply.
     */
    boolean isAlreadyLogged () throws RemoteException;

    /**
     * Add and remove both pass only the listener's binder, and both are one-way, so neither
     * confirms whether the listener was present.
     */
    void addLogoutListener (ILogoutListener logoutListener)
            throws RemoteException;
    void removeLogoutListener (ILogoutListener logoutListener)
            throws RemoteException;

    /**
     * Same one-way shape as the logout listener pair.
     */
    void addNetworkRequiredListener (INetworkRequiredListener networkRequiredListener)
            throws RemoteException;
    void removeNetworkRequiredListener (INetworkRequiredListener networkRequiredListener)
            throws RemoteException;

    /**
     * One-way and returns nothing, not even an id for the new list.
     */
    void createList (String listName) throws RemoteException;
    /**
     * Takes the list's local id as a long, the same kind of value getLotlistByLocalId takes.
     */
    void removeLotlist (long listLocalId) throws RemoteException;

    void addUpdateListListener (IUpdateListListener updateListListener) throws RemoteException;
    void removeUpdateListListener (IUpdateListListener updateListListener) throws RemoteException;

    /**
     * Blocks for a reply. If the service side returns null, the caller gets null rather than an
     * empty list, because typed-list parceling keeps that distinction.
     */
    List<LotlistClient> getAllLotlists() throws RemoteException;
    /**
     * Returns null when the service side returns null; a 0 flag ahead of the parceled list signals
     * this.
     */
    LotlistClient getLotlistByLocalId (long id) throws RemoteException;

    void markInCartAsBought(long listId) throws RemoteException;
    /**
     * typeId is sent as a raw int, and nothing in the transport checks its range.
     */
    void createLot (String text, int typeId, long listId) throws RemoteException;
    /**
     * Blocks for a reply holding the list's items as a typed list, which may be null.
     */
    List<LotClient> getAllLots (long listId) throws RemoteException;
    /**
     * Across processes the LotClient is parceled and rebuilt, so the service works on a new
     * object. In-process, asInterface skips the Proxy and the service gets the caller's own
     * object. A null lot is allowed and arrives as null.
     */
    void updateLot (LotClient lot) throws RemoteException;

    /**
     * One-way removal of a single item by its id.
     */
    void removeLot (long lotId) throws RemoteException;

    /**
     * Returns string secret code of list.
     */
    String requestListSharing (long lotlistLocalId) throws RemoteException;

    /**
     * Giving access to current user to all lotLists, associated with {@code secret}.
     */
    boolean getLotlistAccess (String secret) throws RemoteException;


    /**
     * One-way, with no arguments beyond the token.
     */
    void updateUserData () throws RemoteException;

    /**
     * Updates data on server.
     */
    void syncWithServer (ISyncListener syncListener) throws RemoteException;


    /**
     * Service side of the contract. A concrete subclass supplies the methods and is handed out as
     * the Binder itself, and incoming remote transactions are decoded here and dispatched to those
     * methods.
     */
    static abstract class Stub extends Binder implements IServerInfo {

        /**
         * Token written first into every request and checked by enforceInterface on arrival, so it
         * must be identical on both sides. It is also the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "info.memoryleaks.app.server.IServerInfo";

        /**
         * Codes shared by the Stub and the Proxy, and a sender and receiver must agree on each
         * number. 1 equals IBinder.FIRST_CALL_TRANSACTION, so all 23 codes sit in the range
         * reserved for user calls.
         */
        static final int TRANSACTION_requestRegistration = 1;
        static final int TRANSACTION_requestLogin= 2;
        static final int TRANSACTION_logout = 3;
        static final int TRANSACTION_isAlreadyLogged = 4;
        static final int TRANSACTION_addLogoutListener = 5;
        static final int TRANSACTION_removeLogoutListener = 6;
        static final int TRANSACTION_addNetworkRequiredListener = 7;
        static final int TRANSACTION_removeNetworkRequiredListener = 8;
        static final int TRANSACTION_createList = 9;
        static final int TRANSACTION_removeLotlist = 10;
        static final int TRANSACTION_addUpdateListListener = 11;
        static final int TRANSACTION_removeUpdateListListener = 12;
        static final int TRANSACTION_getAllLotlists = 13;
        static final int TRANSACTION_getLotlistByLocalId = 14;
        static final int TRANSACTION_markInCartAsBought = 15;
        static final int TRANSACTION_createLot = 16;
        static final int TRANSACTION_getAllLots = 17;
        static final int TRANSACTION_updateLot = 18;
        static final int TRANSACTION_removeLot = 19;
        static final int TRANSACTION_requestListSharing = 20;
        static final int TRANSACTION_getLotlistAccess = 21;
        static final int TRANSACTION_updateUserData = 22;
        static final int TRANSACTION_syncWithServer = 23;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object itself. That is what lets asInterface skip the Proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an info.memoryleaks.app.server.IServerInfo interface,
         * generating a proxy if needed.
         */
        public static IServerInfo asInterface(IBinder obj) {
            // A null binder, such as one read from a parcel where the sender passed none, maps to
            // a null interface.
            if ((obj==null)) {
                return null;
            }
            // This is non-null only when obj is a Stub in this process, and then calls go straight
            // to the object with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null) && (iin instanceof IServerInfo))) {
                return ((IServerInfo)iin);
            }
            // Otherwise obj is a remote handle, and every call is marshalled through a new Proxy.
            return new info.memoryleaks.app.server.IServerInfo.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder object handed to clients.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read arguments in exactly the order and types that the matching Proxy
            // method wrote them. A Parcel is read sequentially and carries no field names, so one
            // mismatched read shifts all later ones.
            switch (code) {
                // Framework query for the descriptor; unlike the other cases, it checks no token
                // before answering.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestRegistration: {
                    // Throws if the request did not begin with DESCRIPTOR's token, which rejects
                    // parcels built for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // A null binder yields a null listener here, so the implementation sees null
                    // whenever the caller passed none.
                    IRequestListener _arg2 = IRequestListener.Stub.asInterface(data.readStrongBinder());
                    // No reply is written, because the Proxy sends this call one-way with no reply
                    // parcel.
                    this.requestRegistration(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_requestLogin: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IRequestListener _arg2 = IRequestListener.Stub.asInterface(data.readStrongBinder());
                    this.requestLogin(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    return true;
                }
                case TRANSACTION_isAlreadyLogged: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeNoException must come before the result, because the Proxy's
                    // readException consumes that header first. The boolean goes out as an int, so
                    // true becomes 1 and false becomes 0.
                    boolean result = this.isAlreadyLogged();
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_addLogoutListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is turned back into a listener interface, and the same decoding
                    // is used by each listener add and remove case below.
                    ILogoutListener logoutListener = ILogoutListener.Stub.asInterface(data.readStrongBinder());
                    this.addLogoutListener(logoutListener);
                    return true;
                }
                case TRANSACTION_removeLogoutListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ILogoutListener logoutListener = ILogoutListener.Stub.asInterface(data.readStrongBinder());
                    this.removeLogoutListener(logoutListener);
                    return true;
                }
                case TRANSACTION_addNetworkRequiredListener: {
                    data.enforceInterface(DESCRIPTOR);
                    INetworkRequiredListener _arg0 = INetworkRequiredListener.Stub.asInterface(data.readStrongBinder());
                    this.addNetworkRequiredListener(_arg0);
                    return true;
                }
                case TRANSACTION_removeNetworkRequiredListener: {
                    data.enforceInterface(DESCRIPTOR);
                    INetworkRequiredListener _arg0 = INetworkRequiredListener.Stub.asInterface(data.readStrongBinder());
                    this.removeNetworkRequiredListener(_arg0);
                    return true;
                }
                case TRANSACTION_createList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.createList(_arg0);
                    return true;
                }
                case TRANSACTION_removeLotlist: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id is read as a long, matching writeLong in the Proxy; reading it as an
                    // int would take the wrong number of bytes.
                    long _arg0 = data.readLong();
                    this.removeLotlist(_arg0);
                    return true;
                }
                case TRANSACTION_addUpdateListListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IUpdateListListener _arg0 = IUpdateListListener.Stub.asInterface(data.readStrongBinder());
                    this.addUpdateListListener(_arg0);
                    return true;
                }
                case TRANSACTION_removeUpdateListListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IUpdateListListener _arg0 = IUpdateListListener.Stub.asInterface(data.readStrongBinder());
                    this.removeUpdateListListener(_arg0);
                    return true;
                }
                case TRANSACTION_getAllLotlists: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same reply order as isAlreadyLogged: first the exception header, then the
                    // payload.
                    List<LotlistClient> result = this.getAllLotlists();
                    reply.writeNoException();
                    // Writes the size and then each element behind a presence flag. A null list is
                    // written as size -1, which createTypedArrayList on the Proxy turns back into
                    // null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getLotlistByLocalId: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    LotlistClient result = this.getLotlistByLocalId(id);
                    reply.writeNoException();
                    // Presence flag: a 1 followed by the list's fields, or just a 0 for null. This
                    // mirrors the check in the Proxy.
                    if (result != null) {
                        reply.writeInt(1); // true
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, which
                        // lets a Parcelable that honours the flag release resources it no longer
                        // needs.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0); // false
                    }
                    return true;
                }
                case TRANSACTION_markInCartAsBought: {
                    data.enforceInterface(DESCRIPTOR);
                    long listId = data.readLong();
                    this.markInCartAsBought(listId);
                    return true;
                }
                case TRANSACTION_createLot: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    // The read order of text, type and list id matches the Proxy's write order.
                    // Swapping the int and long reads would misalign every field after them.
                    int typeId = data.readInt();
                    long listId = data.readLong();
                    this.createLot(text, typeId, listId);
                    return true;
                }
                case TRANSACTION_getAllLots: {
                    data.enforceInterface(DESCRIPTOR);
                    long lotListId = data.readLong();
                    List<LotClient> result = this.getAllLots(lotListId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_updateLot: {
                    data.enforceInterface(DESCRIPTOR);
                    LotClient lotClient = null;
                    // A 0 flag means the caller passed null, so updateLot may receive null.
                    if (data.readInt() != 0) {
                        // CREATOR builds a new LotClient from the fields that follow the flag.
                        lotClient = LotClient.CREATOR.createFromParcel(data);
                    }
                    this.updateLot(lotClient);
                    return true;
                }
                case TRANSACTION_removeLot: {
                    data.enforceInterface(DESCRIPTOR);
                    long lotId = data.readLong();
                    this.removeLot(lotId);
                    return true;
                }
                case TRANSACTION_requestListSharing: {
                    data.enforceInterface(DESCRIPTOR);
                    long listId = data.readLong();
                    String result = this.requestListSharing(listId);
                    reply.writeNoException();
                    // A null secret code survives the trip, because writeString and readString
                    // both carry null.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getLotlistAccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String secret = data.readString();
                    boolean result = this.getLotlistAccess(secret);
                    reply.writeNoException();
                    // Same 1/0 boolean encoding as isAlreadyLogged, read back by the Proxy as any
                    // non-zero value.
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_updateUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateUserData();
                    return true;
                }
                case TRANSACTION_syncWithServer: {
                    data.enforceInterface(DESCRIPTOR);
                    // The sync listener is decoded like the other listeners; this call is one-way,
                    // so no reply follows.
                    ISyncListener syncListener = ISyncListener.Stub.asInterface(data.readStrongBinder());
                    this.syncWithServer(syncListener);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which handles the framework's
            // built-in codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the contract. It holds the remote binder and turns each interface call
         * into a single transaction. It keeps no other state, so asInterface can create a new one
         * for each remote binder it wraps.
         */
        private static class Proxy implements IServerInfo {

            /**
             * Handle to the service's Binder, and every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy (IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IServerInfo; it reports the same descriptor that the token carries.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void requestRegistration (String userName,
                                             String userPassword, IRequestListener serverAnswerListener)
                    throws RemoteException {
                // Parcels come from a pool and go back through recycle in the finally block, even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    // The token goes first, then the arguments in the order the Stub reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userName);
                    _data.writeString(userPassword);
                    // The listener goes as its binder, or as null; the Stub turns it back into an
                    // IRequestListener.
                    _data.writeStrongBinder((
                            (serverAnswerListener!=null)?(serverAnswerListener.asBinder())
                                    :(null)));
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // service to run the method. An exception thrown there never reaches this
                    // caller.
                    mRemote.transact(TRANSACTION_requestRegistration, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requestLogin (String userName,
                                      String userPassword, IRequestListener serverAnswerListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userName);
                    _data.writeString(userPassword);
                    _data.writeStrongBinder((
                            (serverAnswerListener!=null)?(serverAnswerListener.asBinder())
                                    :(null)));
                    // Same one-way encoding as requestRegistration, differing only in the
                    // transaction code.
                    mRemote.transact(TRANSACTION_requestLogin, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the token.
                    mRemote.transact(TRANSACTION_logout, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean isAlreadyLogged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that fills _reply before it returns.
                    mRemote.transact(TRANSACTION_isAlreadyLogged, _data, _reply, 0);
                    // Rethrows an exception that the service side reported. Otherwise it consumes
                    // the no-exception header so the next read lands on the result.
                    _reply.readException();
                    // Any non-zero int reads as true, so 1 gives true and 0 gives false.
                    _result = (0!=_reply.readInt());
                } finally {
                    // _result is assigned only inside the try block. If transact or readException
                    // throws, the method leaves through finally without returning a value.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void addLogoutListener(ILogoutListener logoutListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (logoutListener!=null)?(logoutListener.asBinder()):(null)));
                    mRemote.transact(TRANSACTION_addLogoutListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeLogoutListener(ILogoutListener logoutListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (logoutListener!=null)?(logoutListener.asBinder()):(null)));
                    mRemote.transact(TRANSACTION_removeLogoutListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addNetworkRequiredListener(
                    INetworkRequiredListener networkRequiredListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (networkRequiredListener!=null)?(networkRequiredListener.asBinder())
                                    :(null)));
                    mRemote.transact(TRANSACTION_addNetworkRequiredListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeNetworkRequiredListener(
                    INetworkRequiredListener networkRequiredListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (networkRequiredListener!=null)?(networkRequiredListener.asBinder())
                                    :(null)));
                    mRemote.transact(TRANSACTION_removeNetworkRequiredListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void createList(String listName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null name is carried as null by writeString.
                    _data.writeString(listName);
                    mRemote.transact(TRANSACTION_createList, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeLotlist(long listLocalId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(listLocalId);
                    mRemote.transact(TRANSACTION_removeLotlist, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addUpdateListListener(IUpdateListListener updateListListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (updateListListener!=null)?(updateListListener.asBinder())
                                    :(null)));
                    mRemote.transact(TRANSACTION_addUpdateListListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeUpdateListListener(IUpdateListListener updateListListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((
                            (updateListListener!=null)?(updateListListener.asBinder())
                                    :(null)));
                    mRemote.transact(TRANSACTION_removeUpdateListListener, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public java.util.List<info.memoryleaks.app.server.types.LotlistClient> getAllLotlists()
                    throws RemoteException {
                List<LotlistClient> _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAllLotlists, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service returned null; otherwise it returns a new
                    // ArrayList of LotlistClient objects rebuilt by CREATOR.
                    _result = _reply.createTypedArrayList(LotlistClient.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public LotlistClient getLotlistByLocalId(long id)
                    throws RemoteException {
                LotlistClient _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    mRemote.transact(TRANSACTION_getLotlistByLocalId, _data, _reply, 0);
                    _reply.readException();
                    // Matches the Stub's presence flag, and a 0 yields null without reading any
                    // further.
                    if (0 != _reply.readInt()) { // true
                        _result = LotlistClient.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void markInCartAsBought(long listId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(listId);
                    mRemote.transact(TRANSACTION_markInCartAsBought, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void createLot(String text, int typeId, long listId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // The int goes before the long, the order in which the Stub's createLot case
                    // reads them.
                    _data.writeInt(typeId);
                    _data.writeLong(listId);
                    mRemote.transact(TRANSACTION_createLot, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public java.util.List<info.memoryleaks.app.server.types.LotClient> getAllLots(long listId)
                    throws RemoteException {
                List<LotClient> _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(listId);
                    mRemote.transact(TRANSACTION_getAllLots, _data, _reply, 0);
                    _reply.readException();
                    // As in getAllLotlists, a size of -1 yields null instead of an empty list.
                    _result = _reply.createTypedArrayList(LotClient.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateLot(LotClient lot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag goes before the body, so the Stub can tell null from an
                    // object. The write flags are 0 because this is an argument, not a return
                    // value.
                    if ((lot!=null)) {
                        _data.writeInt(1);
                        lot.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_updateLot, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeLot(long lotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The item id is written as a long, read back by readLong in the removeLot
                    // case.
                    _data.writeLong(lotId);
                    mRemote.transact(TRANSACTION_removeLot, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String requestListSharing(long lotlistLocalId) throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(lotlistLocalId);
                    mRemote.transact(TRANSACTION_requestListSharing, _data, _reply, 0);
                    _reply.readException();
                    // May be null if the service returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getLotlistAccess(String secret) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(secret);
                    mRemote.transact(TRANSACTION_getLotlistAccess, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the 1/0 int that the Stub wrote for the access result.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateUserData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, with only the token in the request.
                    mRemote.transact(TRANSACTION_updateUserData, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void syncWithServer(ISyncListener syncListener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The void return and one-way flag leave syncListener as the only argument
                    // through which the service can answer this call.
                    _data.writeStrongBinder((
                            (syncListener!=null)?(syncListener.asBinder()):(null)));
                    mRemote.transact(TRANSACTION_syncWithServer, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

}

/*
 * Bound service implementation that keeps shopping lists and their lots in a local MainDatabase
 * and syncs them with a remote HTTP server. Clients call in through the IServerInfo stub to log
 * in, edit lists and lots, and start a sync; each local edit writes to mainDatabase and then
 * notifies the registered update listeners with the affected list's local id. A sync uploads local
 * lists, then lots, through the two uploader callbacks, then pulls the user's list ids and
 * refetches every list and lot. All network traffic goes through the inner RemoteServer, which
 * inserts the stored access key into each path and exchanges Base64-encoded protobuf bodies.
 * Listener sets are guarded by their own monitors, and syncLock lets only one sync run at a time.
 */
package info.memoryleaks.app.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IInterface;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import info.memoryleaks.Model;
import info.memoryleaks.app.Logger;
import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.server.types.LotlistClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class ServerInfoRealization extends IServerInfo.Stub {

    private static final String TAG = ServerInfoRealization.class.getName();
    private static final String PREFERENCES_ACCESS_KEY = "access_key";
    /** Base URI of the list server; the production address when unset. */
    static final String PREFERENCES_SERVER_URI = "server_uri";

    /**
     * Inner (non-static) instance so its requests can read sharedPreferences, getApiKey and
     * checkNetworkConnection of this object.
     */
    private final RemoteServer remoteServer = new RemoteServer();

    private static final String COUNT_DELIMITER = ".";
    private static final String PREFERENCES_FIRST_LAUNCH = "first_launch";
    private final Context context;
    private final Object syncLock = new Object();
    private final SharedPreferences sharedPreferences;
    private final MainDatabase mainDatabase;
    private final ConnectivityManager connectivityManager;

    /**
     * Each listener set is locked on itself for add, remove and iteration, because binder calls
     * can arrive on several threads at once.
     */
    private final Set<ILogoutListener> logoutListeners = new HashSet<ILogoutListener>();
    private final Set<INetworkRequiredListener> networkRequiredListeners = new HashSet<INetworkRequiredListener>();
    private final Set<IUpdateListListener> updateListListeners = new HashSet<IUpdateListListener>();
    /**
     * Callback handed to mainDatabase.uploadLists during a sync; returns the list as the server
     * stored it, or null when the request failed or the answer could not be parsed.
     */
    private final MainDatabase.IListUploader listUploader = new MainDatabase.IListUploader() {
        @Override
        public Model.LotList uploadList(LotlistClient lotlistClient) {
            Model.LotList result = null;
            try {
                byte[] answer = remoteServer.postRequest(RemoteServer.PATH_LIST_CREATE,
                        lotlistClient.serverLotList);
                if (answer != null) {
                    result = Model.LotList.parseFrom(answer);
                }
            } catch (InvalidProtocolBufferException e) {
                Logger.logException(TAG, e);
            }
            return result;
        }

        @Override
        public void updateList(LotlistClient lotlistClient) {
            // Formatting with "%s" as the first argument puts the literal "%s" back in the key
            // slot and fills only the list id, e.g. id "42" gives "/user/%s/list/42"; postRequest
            // then fills the key.
            String path = String.format(RemoteServer.PATH_LIST_UPDATE,
                    "%s", lotlistClient.serverLotList.getId());
            remoteServer.postRequest(path, lotlistClient.serverLotList);
        }
    };
    /**
     * Callback handed to mainDatabase.uploadLots; uploadLot returns the server's copy of the new
     * lot, or null on any request or parse failure.
     */
    private final MainDatabase.ILotUploader lotUploader = new MainDatabase.ILotUploader() {
        @Override
        public Model.Lot uploadLot(String listServerId, LotClient lot) {
            Model.Lot result = null;

            try {
                // Same two-step formatting: list id "7" turns "/user/%s/%s/lot" into
                // "/user/%s/7/lot", leaving the key slot for postRequest.
                String serverPath = String.format(RemoteServer.PATH_LOT_CREATE,
                        "%s", listServerId);
                byte[] answer = remoteServer.postRequest(serverPath, lot.serverLot);
                if (answer != null) {
                    result = Model.Lot.parseFrom(answer);
                }
            } catch (InvalidProtocolBufferException e) {
                Logger.e(TAG, e);
            }
            return result;
        }

        @Override
        public void updateLot(String listServerId, LotClient lot) {
            remoteServer.postRequest(RemoteServer.PATH_LOT_UPDATE, lot.serverLot);
        }
    };

    public ServerInfoRealization(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mainDatabase = new MainDatabase(context, "myId");
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Default preferences default to true for the flag, so only a fresh install creates the
        // first list; commit writes the flag synchronously, so the next construction sees false.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean firstLaunch = preferences.getBoolean(PREFERENCES_FIRST_LAUNCH, true);
        if (firstLaunch) {
            mainDatabase.createFirstList();
            preferences.edit().putBoolean(PREFERENCES_FIRST_LAUNCH, false).commit();
        }
    }

    private boolean isNetworkConnected() {
        // Any active network counts as connected; the network's state or type is not checked.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Every RemoteServer request calls this, so each request made while offline notifies the
     * network-required listeners once more.
     */
    private boolean checkNetworkConnection() {
        final boolean networkConnected = isNetworkConnected();
        if (!isNetworkConnected()) {
            notifyNetworkRequiredListeners();
        }
        return networkConnected;
    }

    private String getApiKey() {
        // An empty string means no key is stored; isAlreadyLogged, logout and the RemoteServer
        // requests all rely on that value.
        return sharedPreferences.getString(PREFERENCES_ACCESS_KEY, "");
    }

    @Override
    public void requestRegistration(String name,
                                    String password,
                                    IRequestListener requester) throws RemoteException {
        // requester gets exactly one callback: onSuccess when the server answers OK, otherwise
        // onFail. onFail's first argument is true only when a parsed non-OK result is passed as
        // its text; a missing answer or a parse failure both give onFail(false, null).
        boolean registrationFinished = false;
        String serverAnswer = null;
        final Model.UserIdentity.Builder builder = Model.UserIdentity.newBuilder();
        builder.setLogin(name);
        builder.setPassword(password);
        // Registration and login run before any key exists, so they use the request that does not
        // insert one.
        final byte[] requestResult = remoteServer.postRequestWithoutKey(RemoteServer
                .PATH_REGISTRATION, builder.build());
        if (requestResult != null) {
            try {
                final Model.RegistrationAnswer answer = Model.RegistrationAnswer.parseFrom(requestResult);
                if (answer.getResult() == Model.RegistrationAnswer.Result.OK) {
                    requester.onSuccess();
                    registrationFinished = true;
                } else {
                    serverAnswer = answer.getResult().toString();
                }
            } catch (InvalidProtocolBufferException e) {
                Logger.logException(TAG, e);
            }
        }
        if (!registrationFinished) {
            requester.onFail(serverAnswer != null, serverAnswer);
        }

    }

    @Override
    public void requestLogin(String name,
                             String password,
                             IRequestListener requester) throws RemoteException {
        boolean registrationFinished = false;
        String serverAnswer = null;
        final Model.UserIdentity.Builder builder = Model.UserIdentity.newBuilder();
        builder.setLogin(name);
        builder.setPassword(password);
        final byte[] requestResult = remoteServer.postRequestWithoutKey(
                RemoteServer.PATH_LOGIN,
                builder.build());
        if (requestResult != null) {
            try {
                // Set before parsing so that a body that fails to parse still reports onFail(true,
                // "") as an answer from the server, while no answer at all gives onFail(false,
                // null).
                serverAnswer = "";
                Model.AuthorisationAnswer answer = Model.AuthorisationAnswer.parseFrom(requestResult);
                SharedPreferences.Editor e = sharedPreferences.edit();
                // The key from the answer is stored as the access key that all later keyed
                // requests put into their paths; apply writes it to memory at once, so
                // updateUserData below already sees it.
                e.putString(PREFERENCES_ACCESS_KEY, answer.getKey());
                e.apply();
                registrationFinished = true;
                // the menu shows its logout button once logged in, as logout shows login again
                synchronized (logoutListeners) {
                    for (ILogoutListener listener : logoutListeners) {
                        listener.onLogin();
                    }
                }
                requester.onSuccess();
                // Login is followed straight away by a download of all of the user's lists.
                updateUserData();
            } catch (InvalidProtocolBufferException e) {
                Logger.logException(TAG, e);
            }
        }
        if (!registrationFinished) {
            requester.onFail(serverAnswer != null, serverAnswer);
        }
    }

    @Override
    public boolean isAlreadyLogged() {
        return !getApiKey().isEmpty();
    }

    @Override
    public void addLogoutListener(ILogoutListener listener) {
        // The new listener is told the current state right away, so a client registering after
        // login still gets onLogin.
        synchronized (logoutListeners) {
            logoutListeners.add(listener);
        }
        try {
            if (isAlreadyLogged()) {
                listener.onLogin();
            } else {
                listener.onLogout();
            }
        } catch (RemoteException e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    public void removeLogoutListener(ILogoutListener listener) {
        synchronized (logoutListeners) {
            removeByBinder(logoutListeners, listener);
        }
    }

    @Override
    public void addNetworkRequiredListener(INetworkRequiredListener listener) throws RemoteException {
        synchronized (networkRequiredListeners) {
            networkRequiredListeners.add(listener);
        }
    }

    @Override
    public void removeNetworkRequiredListener(INetworkRequiredListener listener) throws RemoteException {
        synchronized (networkRequiredListeners) {
            removeByBinder(networkRequiredListeners, listener);
        }
    }

    /**
     * Removes the listener with the same binder. From another process each call unpacks the binder
     * into a new proxy object, so equals never matches the one that was added.
     */
    private static <T extends IInterface> void removeByBinder(Set<T> listeners, T listener) {
        Iterator<T> i = listeners.iterator();
        while (i.hasNext()) {
            // Binder objects are compared by identity, and every match is removed, so duplicates
            // registered for the same binder all go.
            if (i.next().asBinder() == listener.asBinder()) {
                i.remove();
            }
        }
    }

    private void notifyNetworkRequiredListeners() {
        synchronized (networkRequiredListeners) {
            // A RemoteException from one listener is logged and the loop goes on, so a dead client
            // does not stop the others from being notified.
            for (INetworkRequiredListener listener : networkRequiredListeners) {
                try {
                    listener.noInternetConnection();
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    @Override
    public void logout() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing the empty string is what makes isAlreadyLogged return false and makes the keyed
        // requests refuse to send.
        editor.putString(PREFERENCES_ACCESS_KEY, "");
        editor.apply();
        synchronized (logoutListeners) {
            for (ILogoutListener listener : logoutListeners) {
                try {
                    listener.onLogout();
                } catch (RemoteException e) {
                    Logger.logException(TAG, e);
                }
            }
        }
    }

    @Override
    public void updateUserData() {
        // PATH_SETTINGS keeps its only placeholder for the key, so getRequest formats it fully.
        // The answer lists the server ids of the user's lists, and each one is refetched.
        byte[] requestResult = remoteServer.getRequest(RemoteServer.PATH_SETTINGS);
        if (requestResult != null) {
            try {
                final Model.UserData userData = Model.UserData.parseFrom(requestResult);
                final Set<String> lotListsIds = new HashSet<String>();
                lotListsIds.addAll(userData.getListsList());
                updateAllLists(lotListsIds);
            } catch (InvalidProtocolBufferException e) {
                // The raw answer is logged as Base64 so the bytes that failed to parse can be
                // examined.
                Logger.logException(TAG, "Error parse " + Base64.encodeToString(requestResult, Base64.DEFAULT)
                        + " with:", e);
            }
        }
    }

    @Override
    public void addUpdateListListener(IUpdateListListener listener) {
        synchronized (updateListListeners) {
            updateListListeners.add(listener);
        }
    }

    @Override
    public void removeUpdateListListener(IUpdateListListener listener) {
        synchronized (updateListListeners) {
            removeByBinder(updateListListeners, listener);
        }
    }

    @Override
    public List<LotlistClient> getAllLotlists() {
        return mainDatabase.getAllLists();
    }

    @Override
    public LotlistClient getLotlistByLocalId(long localId) throws RemoteException {
        return mainDatabase.getLotlistById(localId);
    }

    @Override
    public void markInCartAsBought(final long lotListLocalId) throws RemoteException {
        // After the database change the list's listeners get its local id, so open screens reload
        // it.
        mainDatabase.markInCartAsBought(lotListLocalId);
        notifyListUpdated(lotListLocalId);
    }

    @Override
    public void createLot(String lotText, int lotType, long lotListLocalId) throws RemoteException {
        Logger.event(Logger.Events.LOT_CREATE);
        String text;
        Model.Lot.Builder lotBuilder = Model.Lot.newBuilder();
        lotBuilder.setId("WRONG_ID");
        // Text after the first "." is read as a count and an optional measure. "Milk.2 l" gives
        // text "Milk", count 2, measure "l". "Milk.fresh" has no number after the dot, so the full
        // text is kept. A dot at index 0 is not treated as a delimiter.
        int countPosition = lotText.indexOf(COUNT_DELIMITER);
        if (countPosition > 0) {
            text = lotText.substring(0, countPosition);
            Scanner scanner = new Scanner(lotText.substring(countPosition + 1));
            if (scanner.hasNextDouble()) {
                lotBuilder.setText(text);
                // The count field is an int, so a fractional value read by the scanner is
                // truncated toward zero.
                lotBuilder.setCount((int) scanner.nextDouble());
                if (scanner.hasNext()) {
                    lotBuilder.setMeasure(scanner.next());
                }
            } else {
                lotBuilder.setText(lotText);
            }
        } else {
            lotBuilder.setText(lotText);
        }
        lotBuilder.setType(lotType);

        // The new lot has local id 0 and belongs to the given list; the database stores it
        // locally, and the sync later sends it to the server.
        LotClient lotClient = new LotClient(0L, lotListLocalId,
                lotBuilder.build());

        mainDatabase.createLot(lotClient);
        notifyListUpdated(lotListLocalId);
    }

    @Override
    public List<LotClient> getAllLots(long localListId) throws RemoteException {
        return mainDatabase.getAllLots(localListId);
    }

    @Override
    public void updateLot(LotClient lotClient) throws RemoteException {
        Logger.event(Logger.Events.LOT_UPDATE);
        mainDatabase.updateLotFromClient(lotClient);
        notifyListUpdated(lotClient.listLocalId);
    }

    @Override
    public void removeLot(long lotLocalId) throws RemoteException {
        Logger.event(Logger.Events.LOT_DELETE);
        // removeLot returns the local id of the list the lot belonged to, which is used for the
        // notification.
        long listLocalId = mainDatabase.removeLot(lotLocalId);
        notifyListUpdated(listLocalId);
    }

    @Override
    public String requestListSharing(long localListId) throws RemoteException {
        String result = null;
        // Returns null when the local list is missing or the request fails; otherwise the answer
        // bytes are turned into a string with the platform default charset.
        LotlistClient llc = mainDatabase.getLotlistById(localListId);
        if (llc != null) {
            String path = String.format(RemoteServer.PATH_LIST_SHARE,
                    "%s", llc.serverLotList.getId());
            byte[] answer = remoteServer.getRequest(path);
            if (answer != null) {
                result = new String(answer);
            }
        }
        return result;
    }

    @Override
    public boolean getLotlistAccess(String secret) throws RemoteException {
        boolean accessGranted = true;
        // The secret is placed in the path's second slot, and the key slot stays "%s" for
        // getRequest.
        String path = String.format(RemoteServer.PATH_LIST_ACCESS,
                "%s", secret);
        byte[] answer = remoteServer.getRequest(path);
        // Any 2xx answer counts as access granted, whatever its body holds; a full sync then pulls
        // the newly shared list.
        if (answer == null) {
            accessGranted = false;
        }
        if (accessGranted) {
            syncWithServer(null);
        }
        return accessGranted;
    }

    private void notifyListUpdated(long listLocalId) {
        synchronized (updateListListeners) {
            for (IUpdateListListener listener : updateListListeners) {
                try {
                    listener.onListUpdated(listLocalId);
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    /**
     * Listeners always get onAllListUpdateStart, then one onListUpdated per fetched list, then
     * onAllListUpdateFinished. The finish callbacks are in a finally block, so a runtime failure
     * inside the loop still ends the update for the UI.
     */
    private void updateAllLists(Set<String> lotListsIds) {
        synchronized (updateListListeners) {
            for (IUpdateListListener listener : updateListListeners) {
                try {
                    listener.onAllListUpdateStart();
                } catch (RemoteException e) {
                    Logger.logException(TAG, e);
                }
            }
        }
        try {
            for (String listId : lotListsIds) {
                updateList(listId);
            }
        } finally {
            synchronized (updateListListeners) {
                for (IUpdateListListener listener : updateListListeners) {
                    try {
                        listener.onAllListUpdateFinished();
                    } catch (RemoteException e) {
                        Logger.logException(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Fetches one list by server id, saves it and notifies with the local id the database returns,
     * then fetches the list's lot ids and each lot. A failed request or parse ends the work for
     * this list only.
     */
    private void updateList(String id) {
        try {
            final String path = String.format(RemoteServer.PATH_LIST_GET,
                    "%s", id);
            final byte[] answer = remoteServer.getRequest(path);
            if (answer == null) {
                return;
            }
            final Model.LotList list = Model.LotList.parseFrom(answer);
            // The list must be saved first so its local id exists before the lots are stored under
            // it.
            long listId = mainDatabase.saveServerLotlist(list);
            notifyListUpdated(listId);
            final Set<String> lotIds = loadLotsForList(list.getId());
            for (String serverId : lotIds) {
                updateLot(serverId, listId);
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * One GET per lot; a missing answer or a body that fails to parse leaves that lot unchanged
     * and is not reported to the caller.
     */
    private void updateLot(String lotServerId, long listLocalId) {
        try {
            String path = String.format(RemoteServer.PATH_LOT_GET,
                    "%s", lotServerId);
            byte[] answer = remoteServer.getRequest(path);
            if (answer == null) {
                return;
            }
            final Model.Lot lot = Model.Lot.parseFrom(answer);
            mainDatabase.updateLot(listLocalId, lot);

        } catch (InvalidProtocolBufferException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Returns an empty set when the request fails or the body does not parse, so the caller then
     * fetches no lots for that list.
     */
    private Set<String> loadLotsForList(String listServerId) {
        Set<String> result = new HashSet<String>();
        try {
            final String path = String.format(RemoteServer.PATH_LIST_GET_CONTENT,
                    "%s", listServerId);
            final byte[] answer = remoteServer.getRequest(path);
            if (answer == null) {
                return result;
            }
            final Model.LotListContent listContent = Model.LotListContent.parseFrom(answer);
            for (String s : listContent.getLotIdsList()) {
                result.add(s);
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.e(TAG, e);
        }
        return result;
    }

    @Override
    public void createList(String label) {
        Logger.event(Logger.Events.LIST_CREATE);
        long listId = mainDatabase.createLotList(label);
        // Only a positive id counts as created; for any other result no listener is notified.
        if (listId > 0) {
            notifyListUpdated(listId);
        }
    }

    @Override
    public void removeLotlist(long localId) throws RemoteException {
        Logger.event(Logger.Events.LIST_REMOVE);
        mainDatabase.removeLotlist(localId);
        // Listeners get the id of the removed list, so they have to cope with a list that no
        // longer exists.
        notifyListUpdated(localId);
    }

    @Override
    public void syncWithServer(ISyncListener syncListener) {
        // When offline, nothing at all is called on syncListener; only the network-required
        // listeners hear about it.
        if (checkNetworkConnection()) {
            // syncLock makes overlapping sync calls wait, so two uploads of the same unsynced rows
            // cannot run at the same time.
            synchronized (syncLock) {
                try {
                    if (isAlreadyLogged()) {
                        if (syncListener != null) {
                            try {
                                syncListener.onSyncStarted();
                            } catch (RemoteException e) {
                                Logger.e(TAG, e);
                            }
                        }
                        // Lists are uploaded before lots, and only then is server state pulled
                        // down through updateUserData, so the refetch includes what was just sent.
                        mainDatabase.uploadLists(listUploader);
                        mainDatabase.uploadLots(lotUploader);

                        updateUserData();
                        if (syncListener != null) {
                            // onSyncFinished(false) marks a sync that ran; onSyncFinished(true)
                            // below means no key is stored and nothing was sent.
                            syncListener.onSyncFinished(false);
                        }
                    } else {
                        if (syncListener != null) {
                            syncListener.onSyncFinished(true);
                        }
                    }
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }


    /**
     * Path templates take the access key as their first %s, which getRequest and postRequest fill
     * in; callers that need more ids pre-format them with "%s" so the key slot survives.
     */
    private class RemoteServer {

        public static final String PATH_LOGIN = "/user/login";
        public static final String PATH_SETTINGS = "/user/%s/data";
        public static final String PATH_REGISTRATION = "/user/register";
        public static final String PATH_LOT_GET = "/user/%s/lot/%s";
        public static final String PATH_LIST_GET = "/user/%s/list/%s";
        public static final String PATH_LIST_GET_CONTENT = "/user/%s/list/%s/lots";
        public static final String PATH_LIST_SHARE = "/user/%s/list/%s/share";
        public static final String PATH_LIST_CREATE = "/user/%s/list";
        public static final String PATH_LIST_UPDATE = "/user/%s/list/%s";
        public static final String PATH_LIST_ACCESS = "/user/%s/list/share/%s";
        public static final String PATH_LOT_CREATE = "/user/%s/%s/lot";
        public static final String PATH_LOT_UPDATE = "/user/%s/lot";
        private final String SERVER_URI_TEST = "http://192.168.0.101:9000";
        private final String SERVER_URI_PROD = "http://203.0.113.1:9000";

        private String serverUri() {
            // A server_uri preference overrides the default base address, which is prefixed to
            // every path.
            return sharedPreferences.getString(PREFERENCES_SERVER_URI, SERVER_URI_PROD);
        }

        /**
         * Returns the Base64-decoded body of a 2xx answer, or null when offline, when no key is
         * stored, when the URI is invalid or when the request fails.
         */
        private byte[] getRequest(String path) {
            byte[] result = null;
            if (checkNetworkConnection()) {
                String key = getApiKey();
                if (!key.isEmpty()) {
                    try {
                        HttpGet request = new HttpGet();
                        URI uri;
                        uri = new URI(serverUri()
                                + String.format(path, key));
                        request.setURI(uri);
                        result = getAnswer(request);
                    } catch (URISyntaxException e) {
                        Logger.logException(TAG, e);
                    }
                } else {
                    Logger.debug(TAG, "key is null");
                }
            }
            return result;
        }


        /**
         * Like getRequest but sends the message; with no key stored it returns null without
         * sending anything or logging.
         */
        private byte[] postRequest(String path, GeneratedMessage message) {
            byte[] result = null;
            if (checkNetworkConnection()) {
                String key = getApiKey();
                if (!key.isEmpty()) {
                    try {
                        HttpPost request = new HttpPost();
                        String requestUri = serverUri()
                                + String.format(path, key);
                        request.setURI(new URI(requestUri));
                        // The protobuf bytes are sent as Base64 text because getAnswer decodes
                        // answers the same way, and the server exchanges text bodies.
                        String requestString = new String(Base64.encode(message.toByteArray(), Base64.DEFAULT));
                        request.setEntity(new StringEntity(requestString));
                        result = getAnswer(request);
                    } catch (UnsupportedEncodingException e) {
                        Logger.logException(TAG, e);
                    } catch (URISyntaxException e) {
                        Logger.logException(TAG, e);
                    }
                }
            }
            return result;
        }

        /**
         * The path is appended unformatted, so it must not contain a placeholder; the login and
         * registration paths have none.
         */
        private byte[] postRequestWithoutKey(String path, GeneratedMessage message) {
            byte[] result = null;
            if (checkNetworkConnection()) {
                try {
                    HttpPost request = new HttpPost();
                    request.setURI(new URI(serverUri()
                            + path));
                    String requestString = new String(Base64.encode(message.toByteArray(), Base64.DEFAULT));
                    request.setEntity(new StringEntity(requestString));
                    result = getAnswer(request);
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(TAG, e);
                } catch (URISyntaxException e) {
                    Logger.logException(TAG, e);
                }
            }
            return result;
        }

        private byte[] getAnswer(HttpUriRequest request) {
            byte[] result = null;
            // A new client is made for each request, and its connection manager is shut down in
            // finally, so no connections stay open between calls.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(request);
                // Integer division keeps the hundreds digit, so every status from 200 to 299 is
                // treated as success.
                if (response.getStatusLine().getStatusCode() / 100 == 2) {
                    result = Base64.decode(EntityUtils.toString(response.getEntity()), Base64.DEFAULT);

                } else {
                    // The error is created only to carry a stack trace to the logger and is never
                    // thrown; on this path the method returns null.
                    IllegalAccessError e = new IllegalAccessError();
                    String errString = "Server response code:"
                            + response.getStatusLine().getStatusCode();
                    errString += "\n Status:" + response.getStatusLine().toString();
                    errString += "\n Answer:" + EntityUtils.toString(response.getEntity());
                    // The request URI carries the access key, so only the method is logged
                    errString += "\n Request:" + request.getMethod();
                    Logger.logException(TAG, errString, e);
                }
            } catch (UnsupportedEncodingException e) {
                Logger.logException(TAG, e);
            } catch (ClientProtocolException e) {
                Logger.logException(TAG, e);
            } catch (IOException e) {
                Logger.logException(TAG, e);
            } finally {
                client.getConnectionManager().shutdown();
            }
            return result;
        }

    }

}

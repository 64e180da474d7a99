/*
 * Shows the user's lot lists from a bound server service, with login and logout buttons and a
 * field for creating a new list. onServerConnected registers two Stub callback objects (login
 * state and list updates) with IServerInfo and loads the lists into the swipe adapter, and
 * onServerDisconnected removes them and shows the loading layout. Server callbacks may run off the
 * UI thread, so every view change is posted through runOnUiThread. The fields mainLayoutShown and
 * loggedIn remember the last requested state, so onCreateView and onAttach can reapply it once
 * views or an activity exist. User actions go to the host activity through ILoginStarter and
 * IListShower, which are picked up only if the activity implements them.
 */
package info.memoryleaks.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.base.ServerOwnerFragment;
import info.memoryleaks.app.server.ILogoutListener;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.IUpdateListListener;
import info.memoryleaks.app.server.types.LotlistClient;
import info.memoryleaks.app.views.LotlistViewManager;

import java.util.LinkedList;
import java.util.List;

public class MenuFragment extends ServerOwnerFragment {

    private static final String TAG = MenuFragment.class.getName();
    private View mainLayout = null;
    private View loadingLayout = null;
    private Button loginButton = null;
    private Button logoutButton = null;
    private TextView newListName = null;
    private IListShower listShower = null;
    private ILoginStarter loginStarter = null;
    /**
     * Last value passed to showLayout, kept so that a state set before the views existed can be
     * reapplied later.
     */
    private boolean mainLayoutShown = false;


    /**
     * Registered in onServerConnected and removed in onServerDisconnected; it also holds the
     * logged-in flag that the two buttons follow.
     */
    private LogoutListener loginController = new LogoutListener();
    private final UpdateListListener updateListListener = new UpdateListListener();
    /**
     * Created with the fragment rather than in onCreateView, so server callbacks can call setList
     * before or between view creations.
     */
    private final ListOfLotlistAdapter adapter = new ListOfLotlistAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_menu, container, false);
        ListView listView = (ListView)result.findViewById(R.id.fragment_menu_lotlist_list);
        listView.setAdapter(adapter);

        mainLayout = result.findViewById(R.id.fragment_main_layout_connected);
        loadingLayout = result.findViewById(R.id.fragment_main_layout_disconnected);
        loginButton = (Button)result.findViewById(R.id.fragment_main_button_login);
        logoutButton = (Button)result.findViewById(R.id.fragment_main_button_logout);

        newListName = (TextView)result.findViewById(R.id.list_of_lot_lists_new_list_name);

        Button addButton = (Button)result.findViewById(R.id.list_of_lot_lists_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewList();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginStarter != null) {
                    loginStarter.requestLogin();
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IServerInfo si = getServerInfo();

                if (si != null) {
                    try {
                        si.logout();
                    } catch(RemoteException exc) {
                        Logger.e(TAG, exc);
                    }
                }
            }
        });


        // The service may already be bound when the views are created, so a non-null server info
        // shows the connected layout at once; updateButtonShown applies the stored login state to
        // the freshly inflated buttons.
        showLayout(getServerInfo() != null);
        loginController.updateButtonShown();

        return result;
    }

    public interface ILoginStarter {
        void requestLogin();
    }

    public interface IListShower {
        void showList(long localListId);
    }

    public MenuFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Both host interfaces are optional; without them, the login button and list taps do
        // nothing.
        if (activity instanceof ILoginStarter) {
            loginStarter = (ILoginStarter) activity;
        }

        if (activity instanceof IListShower) {
            listShower = (IListShower) activity;
        }

        // Reapplies the stored layout and button state for the newly attached activity.
        showLayout(mainLayoutShown);
        loginController.updateButtonShown();

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // After detach, login button clicks are ignored.
        loginStarter = null;
        super.onDetach();
    }

    @Override
    protected void onServerConnected() {
        // Listeners are registered before the lists are read, so a change made after the read is
        // still reported and triggers a reload.
        showLayout(true);

        try {

            IServerInfo si = getServerInfo();
            si.addLogoutListener(loginController);
            si.addUpdateListListener(updateListListener);

            adapter.setList(si.getAllLotlists());

        } catch (RemoteException exc) {
            Logger.e(TAG, exc);
        }
    }

    @Override
    protected void onServerDisconnected() {
        // Unregisters both listeners; a RemoteException is only logged and the loading layout is
        // still shown.
        try {

            IServerInfo si = getServerInfo();
            si.removeLogoutListener(loginController);
            si.removeUpdateListListener(updateListListener);

        } catch (RemoteException exc) {
            Logger.e(TAG, exc);
        }

        showLayout(false);
    }

    /**
     * The flag is stored even when views or the activity are missing. The runnable reads the field
     * when it runs, so if showLayout(true) and then showLayout(false) are queued before the first
     * runs, both runnables show the loading layout.
     */
    private void showLayout(boolean main) {
        mainLayoutShown = main;
        if (mainLayout != null) {
            Activity activity = getActivity();
            if (activity != null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE keeps the hidden layout's space, so the screen does not reflow
                        // when switching.
                        mainLayout.setVisibility(mainLayoutShown ? View.VISIBLE : View.INVISIBLE);
                        loadingLayout.setVisibility(mainLayoutShown? View.INVISIBLE : View.VISIBLE);
                    }
                });

            }
        }
    }

    private void createNewList() {

        // An empty name sends nothing. The field is cleared only after createList returns without
        // an exception, so a failed call keeps the typed name; the adapter is not touched here,
        // refreshes come from the update listener.
        if (newListName.getText().length() > 0) {
            IServerInfo si = getServerInfo();

            if (si != null) {
                try {
                    si.createList(newListName.getText().toString());
                    newListName.setText("");
                } catch (RemoteException exc) {
                    Logger.logException(TAG, exc);
                }
            }
        }
    }

    private void removeList(long localListId) {

    }

    /**
     * Reloads the whole set of lists from the server; called from every update callback. If there
     * is no server info the adapter keeps its current list.
     */
    private void updateAllLists() {

        try {

            IServerInfo si = getServerInfo();

            if (si != null) {
                adapter.setList(si.getAllLotlists());
            }

        } catch (RemoteException exc) {
            Logger.logException(TAG, exc);
        }
    }


    /**
     * Rows are built by LotlistViewManager and filled per position with the list name, a share
     * listener and a touch listener, both carrying the item's localId.
     */
    class ListOfLotlistAdapter extends BaseSwipeAdapter {

        /**
         * Replaced as a whole by SetListRunnable on the UI thread and never changed in place;
         * getCount reads its size.
         */
        List<LotlistClient> lists = new LinkedList<LotlistClient>();

        public void setList(List<LotlistClient> newList) {
            // If the fragment is not added the new list is dropped; while added, getActivity is
            // non-null.
            if (isAdded()) {
                getActivity().runOnUiThread(new SetListRunnable(newList));
            }
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Id of the swipe layout inside each row view that BaseSwipeAdapter controls.
            return R.id.view_lotlist_swipable_swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup viewGroup) {
            return LotlistViewManager.create(getActivity());
        }

        @Override
        public void fillValues(int position, View view) {

            // A position past the end leaves the recycled view as it was instead of throwing.
            if (position < lists.size()) {
                LotlistClient item = lists.get(position);
                LotlistViewManager.setViewValues(view, item.serverLotList.getName(),
                        new ShareClickListener(item.localId),
                        new LotlistTouchListener(item.localId));
            }
        }

        /**
         * Moves the new list to the UI thread so the reference swap and notifyDataSetChanged
         * happen on the thread that reads the list.
         */
        private class SetListRunnable implements Runnable {

            private final List<LotlistClient> lists;

            SetListRunnable(List<LotlistClient> lists) {
                this.lists = lists;
            }

            public void run() {
                ListOfLotlistAdapter.this.lists = lists;
                notifyDataSetChanged();
            }
        }

        private class LotlistClickListener implements View.OnClickListener {

            private final long listId;

            private LotlistClickListener(long listId) {
                this.listId = listId;
            }

            @Override
            public void onClick(View v) {
                if (listShower != null) {
                    listShower.showList(listId);
                }
            }
        }

        private class LotlistTouchListener implements View.OnTouchListener {

            private final long listId;

            private LotlistTouchListener(long listId) {
                this.listId = listId;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN returns true; ACTION_UP opens the list but returns false, and
                // all other events return false.
                boolean consumed = false;

                // Consuming the down event makes the matching up event arrive here
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        consumed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (listShower != null) {
                            listShower.showList(listId);
                        }
                }

                return consumed;
            }
        }

        class ShareClickListener implements View.OnClickListener {
            private final long localId;

            ShareClickListener(long localId) {
                this.localId = localId;
            }

            /**
             * requestListSharing is a remote call, so it runs in an AsyncTask background thread;
             * only the ACTION_SEND intent is started back on the UI thread.
             */
            @Override
            public void onClick(View v) {
                AsyncTask task = new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {

                        IServerInfo si = getServerInfo();

                        if (si != null) {

                            try {
                                final String id = si.requestListSharing(localId);

                                // A null or empty id ends the task silently; only a
                                // RemoteException is logged.
                                if ((id != null) && (!id.isEmpty())) {

                                    String sharingScheme = getString(R.string.sharing_scheme);
                                    String domain = getString(R.string.our_domain);
                                    // The format receives the domain first and the id second.
                                    final String sharingRef = String.format(sharingScheme, domain, id);

                                    // The fragment may have been detached during the remote call;
                                    // with no activity the link is dropped.
                                    Activity activity = getActivity();

                                    if (activity != null) {

                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Intent sendIntent = new Intent();
                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingRef);
                                                sendIntent.setType("text/plain");
                                                startActivity(sendIntent);
                                            }
                                        });

                                    }
                                }

                            } catch (RemoteException exc) {
                                Logger.e(TAG, exc);
                            }


                        }

                        return null;
                    }
                };

                task.execute();
            }
        }
    }

    /**
     * Between onAllListUpdateStart and onAllListUpdateFinished, per-list updates are skipped and
     * the finish does one reload. Example: start, three onListUpdated calls, then finish gives one
     * reload instead of three. Additions and removals always reload.
     */
    class UpdateListListener extends IUpdateListListener.Stub {

        private boolean lockUpdate = false;

        @Override
        public void onAllListUpdateStart() throws RemoteException {
            lockUpdate = true;
        }

        @Override
        public void onAllListUpdateFinished() throws RemoteException {
            lockUpdate = false;
            updateAllLists();
        }

        @Override
        public void onListUpdated(long localListId) throws RemoteException {

            if (!lockUpdate) {
                updateAllLists();
            }

        }

        @Override
        public void onListAddedOrRemoved() throws RemoteException {
            updateAllLists();
        }
    }
    /**
     * Tracks the login state and shows either the login or the logout button to match it.
     */
    class LogoutListener extends ILogoutListener.Stub {

        private boolean loggedIn = false;

        @Override
        public void onLogout() throws RemoteException {
            showLoginButton(false);
        }

        @Override
        public void onLogin() throws RemoteException {
            showLoginButton(true);
        }

        private void showLoginButton(boolean isLoggedIn) {
            // Stored before the activity check, so a change that arrives while detached is applied
            // by the next updateButtonShown; the runnable reads loggedIn when it runs.
            loggedIn = isLoggedIn;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both buttons are assigned together in onCreateView, so checking one
                        // covers the time before the views exist.
                        if (loginButton != null) {
                            loginButton.setVisibility(loggedIn ? View.INVISIBLE : View.VISIBLE);
                            logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });
            }
        }

        /**
         * Reapplies the last known state; the initial false shows the login button.
         */
        public void updateButtonShown() {
            showLoginButton(loggedIn);
        }
    }

}

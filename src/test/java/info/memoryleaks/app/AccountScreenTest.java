/*
 * End-to-end tests of login, registration, logout, sync and list sharing. Each test runs against a
 * fresh SyncServer on a free port, whose URI goes into the app's server_uri preference before the
 * app starts. Tests start MainActivity through AppHost and drive it by clicking views, then call
 * AppHost.settle or waitFor, because server calls finish on other threads before their results
 * reach the main looper. The two sharing tests also call the bound IServerInfo service directly,
 * to prepare data or read lists back.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;
import info.memoryleaks.app.server.IRequestListener;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.types.LotlistClient;
import info.memoryleaks.syncserver.SyncServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    private SyncServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = SyncServer.start(0);
        // Written before AppHost starts the app so that the app reads this server's address.
        AppHost.setServerUri(server.getUri());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void openMenu() {
        // Selecting the home item is how the test reaches the screen that holds the login and
        // logout buttons.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.settle();
    }

    private void fillForm(String login, String password) {
        ((EditText) activity.findViewById(R.id.fragment_registration_login)).setText(login);
        ((EditText) activity.findViewById(R.id.fragment_registration_password)).setText(password);
    }

    /** Registers through the form and waits for the login that follows to show the last list. */
    private void register(String login, String password) {
        openMenu();
        activity.findViewById(R.id.fragment_main_button_login).performClick();
        AppHost.settle();
        fillForm(login, password);
        activity.findViewById(R.id.fragment_registration_register_button).performClick();
        // waitFor polls until the title changes or fails after about 3 s.
        AppHost.waitFor(() -> "Shopping list".equals(String.valueOf(activity.getActionBar().getTitle())));
    }

    @Test
    public void registersAndLogsInThenSkipsTheFormWhileLoggedIn() {
        activity = AppHost.start();
        register("ann", "secret");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_main_button_logout).getVisibility());

        // While logged in, asking for login leaves the list shown instead of opening the form.
        activity.requestLogin();
        AppHost.settle();
        assertEquals("Shopping list", activity.getActionBar().getTitle());
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        activity = AppHost.start();
        openMenu();
        activity.findViewById(R.id.fragment_main_button_login).performClick();
        AppHost.settle();
        fillForm("nobody", "wrong");
        // The login button, not register, is pressed for an account that was never registered.
        activity.findViewById(R.id.fragment_registration_login_button).performClick();
        TextView error = activity.findViewById(R.id.fragment_registration_error_message);
        AppHost.waitFor(() -> error.getText().toString().equals(
                activity.getString(R.string.register_fragment_login_error_message)));
        assertEquals(View.VISIBLE, error.getVisibility());
        // The screen stays on the login form, under its own title.
        assertEquals(activity.getString(R.string.login_fragment_title), activity.getActionBar().getTitle());
    }

    @Test
    public void leavingTheFormBeforeTheServiceConnectsReleasesItsBinding() {
        activity = AppHost.start();
        // The app's bindings are counted before the form opens; the form binds when it opens.
        long before = AppHost.serverBindings();
        // the fragment transactions run before the main looper hands the form its connection
        activity.requestLogin();
        // executePendingTransactions runs the fragment changes without idling the main looper, so
        // the form has not yet received onServiceConnected when it is left.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // An equal count shows that the form released its binding even though it never got the
        // connection.
        assertEquals(before, AppHost.serverBindings());
    }

    @Test
    public void logoutShowsTheLoginButtonAgain() {
        activity = AppHost.start();
        register("ann", "secret");
        activity.findViewById(R.id.fragment_main_button_logout).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.fragment_main_button_login).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_main_button_logout).getVisibility());
    }

    @Test
    public void syncNeedsALoginAndANetwork() {
        activity = AppHost.start();
        View sync = activity.findViewById(R.id.view_sync_button_image);
        sync.performClick();
        // With a network but no login, the toast asks for a login.
        AppHost.waitFor(() -> activity.getString(R.string.login_reqired).equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sync.performClick();
        // Still logged out, yet the toast now asks for the network, so the network is checked
        // before the login.
        AppHost.waitFor(() -> activity.getString(R.string.internet_required).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharingAListSendsItsLink() throws Exception {
        // Binding first gives the test the service to read list 1 before MainActivity starts.
        IServerInfo service = AppHost.bindServices();
        // The list's id before any sync; the upload changes it to the server's id.
        String idBeforeSync = service.getLotlistByLocalId(1).serverLotList.getId();
        activity = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        register("ann", "secret");
        activity.findViewById(R.id.view_sync_button_image).performClick();
        // the list has its server id once the sync has uploaded it
        AppHost.waitFor(() -> {
            try {
                return !idBeforeSync.equals(service.getLotlistByLocalId(1).serverLotList.getId());
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        ListView lists = activity.findViewById(R.id.fragment_menu_lotlist_list);
        // The share button of the first row in the menu's list of lists.
        lists.getChildAt(0).findViewById(R.id.view_lotlist_share).performClick();
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String link = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The link must be http, then our_domain, then /share/ and a key of word characters.
        assertTrue(link, link.matches("http://" + activity.getString(R.string.our_domain) + "/share/\\w+"));
    }

    /**
     * A listener for direct service calls whose outcome the test does not check.
     */
    private static final IRequestListener IGNORED = new IRequestListener.Stub() {
        @Override
        public void onFail(boolean hasServerAnswer, String serverCode) {
        }

        @Override
        public void onSuccess() {
        }
    };

    @Test
    public void aSharedLinkGivesTheListAfterTheSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the owner's device: a list with a lot, synced and shared
        IServerInfo owner = AppHost.bindServices();
        owner.requestRegistration("ann", "secret", IGNORED);
        owner.requestLogin("ann", "secret", IGNORED);
        owner.createList("Party");
        owner.createLot("Cake", 0, 2);
        owner.syncWithServer(null);
        // 2 is the local id of Party, since list 1 already exists; a null result would mean the
        // list had no key to share.
        String secret = owner.requestListSharing(2);
        assertNotNull(secret);
        owner.logout();

        // another user's fresh device opens the link
        app.deleteDatabase("main.db");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("first_launch").commit();
        // The guest gets a new ServerInfo instance from this call.
        IServerInfo guest = AppHost.bindServices();
        guest.requestRegistration("bob", "pass", IGNORED);
        guest.requestLogin("bob", "pass", IGNORED);
        // a link to the root carries no key and opens the app as it is
        assertEquals("Shopping list", AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
                + app.getString(R.string.our_domain) + "/"))).get().getActionBar().getTitle());
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://" + app.getString(R.string.our_domain) + "/share/" + secret));
        activity = AppHost.launch(link).get();
        // The shared list arrives as a second list, after the fresh install's own list.
        AppHost.waitFor(() -> {
            try {
                return guest.getAllLotlists().size() == 2;
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        List<LotlistClient> lists = guest.getAllLotlists();
        // Index 1 is the shared list, since the guest's own list comes first.
        assertEquals("Party", lists.get(1).serverLotList.getName());
        assertEquals("Cake", guest.getAllLots(lists.get(1).localId).get(0).serverLot.getText());
    }
}

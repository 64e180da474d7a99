/*
 * Runs ServerInfoRealization against a local HTTP sync server chosen through preferences. One test
 * syncs a user's list and lot from one app state and reads them back into a fresh one. The other
 * uses a plain HttpServer that answers only chosen paths, and shows that each sync or user data
 * update goes as far as the answers allow and leaves the rest for a later call.
 */
package info.memoryleaks.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;

import info.memoryleaks.Model;
import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.server.types.LotlistClient;
import info.memoryleaks.syncserver.SyncServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTripTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SyncServer server;

    /**
     * Records each callback as text in arrival order, so a whole request sequence can be compared
     * in one assertion.
     */
    static class Answers extends IRequestListener.Stub {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onFail(boolean hasServerAnswer, String serverCode) {
            results.add("fail " + hasServerAnswer + " " + serverCode);
        }

        @Override
        public void onSuccess() {
            results.add("ok");
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The URI is stored before any service is
        // created, and each service is then built after it.
        server = SyncServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServerInfoRealization.PREFERENCES_SERVER_URI, server.getUri()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anotherDeviceOfTheSameUserGetsItsListsAndLots() throws Exception {
        ServerInfoRealization first = new ServerInfoRealization(app);
        Answers answers = new Answers();
        // A second registration of the same login fails with a server answer of LOGIN_TAKEN, and
        // logging in with the first password succeeds.
        first.requestRegistration("ann", "secret", answers);
        first.requestRegistration("ann", "other", answers);
        first.requestLogin("ann", "secret", answers);
        assertEquals(List.of("ok", "fail true LOGIN_TAKEN", "ok"), answers.results);
        // Party becomes local list 2 after the seeded list 1, and Cake goes into it with a count
        // of 2 and the measure pcs.
        first.createList("Party");
        first.createLot("Cake.2 pcs", 1, 2);
        first.syncWithServer(null);
        LotClient cake = first.getAllLots(2).get(0);
        // The in-cart change is made after the first sync, so the second sync has to carry it as
        // an update.
        first.updateLot(cake.newServerLot(cake.serverLot.toBuilder().setInCart(true).build()));
        first.syncWithServer(null);

        // a fresh app state: no database, not logged in, first start
        app.deleteDatabase("main.db");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("access_key").remove("first_launch").commit();
        ServerInfoRealization second = new ServerInfoRealization(app);
        Answers secondAnswers = new Answers();
        second.requestLogin("ann", "wrong", secondAnswers);
        second.requestLogin("ann", "secret", secondAnswers);
        // A wrong password fails with no server answer and a null code.
        assertEquals(List.of("fail false null", "ok"), secondAnswers.results);
        second.syncWithServer(null);

        LotlistClient party = null;
        // Found by name, because the local id on the new state need not match the one used before.
        for (LotlistClient list : second.getAllLotlists()) {
            if (list.serverLotList.getName().equals("Party")) {
                party = list;
            }
        }
        assertTrue(party != null);
        // The owner comes back as the login that created the list.
        assertEquals("ann", party.serverLotList.getOwnerid());
        List<LotClient> lots = second.getAllLots(party.localId);
        assertEquals(1, lots.size());
        assertEquals("Cake", lots.get(0).serverLot.getText());
        assertEquals(2f, lots.get(0).serverLot.getCount(), 0f);
        assertEquals("pcs", lots.get(0).serverLot.getMeasure());
        assertTrue(lots.get(0).serverLot.getInCart());
    }

    @Test
    public void aSyncSkipsWhatTheServerFailsToSend() throws Exception {
        // answers the paths put in the map, as the server encodes them, and fails every other one
        Map<String, Message> answers = new HashMap<String, Message>();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            Message answer = answers.get(exchange.getRequestURI().getPath());
            // A found message is sent as Base64 of its protobuf bytes with status 200; a missing
            // path gets an empty 404.
            byte[] body = answer == null ? new byte[0] : Base64.getEncoder().encode(answer.toByteArray());
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // The access key "k" makes the request paths begin with /user/k.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_key", "k")
                .putString(ServerInfoRealization.PREFERENCES_SERVER_URI,
                        "http://127.0.0.1:" + failing.getAddress().getPort()).commit();
        ServerInfoRealization service = new ServerInfoRealization(app);

        // the list's upload fails, so it keeps waiting for its server id
        service.syncWithServer(null);
        // With every path failing, list 1 keeps LOTLIST_WRONG_SERVER_ID as its server id.
        assertEquals(MainDatabase.LOTLIST_WRONG_SERVER_ID, service.getLotlistByLocalId(1).serverLotList.getId());

        // the user's list, then its content, then its lot fail to come
        answers.put("/user/k/data", Model.UserData.newBuilder().addLists("7").build());
        // Each updateUserData call gets one more answer than the last and goes one step further:
        // the list ids, then the list itself, then its lot ids, then the lot.
        service.updateUserData();
        answers.put("/user/k/list/7", Model.LotList.newBuilder().setId("7").setName("Party").build());
        service.updateUserData();
        // Party is saved as local list 2 even though its lots still fail to come.
        assertEquals("Party", service.getLotlistByLocalId(2).serverLotList.getName());
        answers.put("/user/k/list/7/lots", Model.LotListContent.newBuilder().addLotIds("30").build());
        service.updateUserData();
        answers.put("/user/k/lot/30", Model.Lot.newBuilder().setId("30").setText("Cake").build());
        service.updateUserData();
        assertEquals("Cake", service.getAllLots(2).get(0).serverLot.getText());
        // stop(0) closes the server without waiting for exchanges to finish.
        failing.stop(0);
    }
}

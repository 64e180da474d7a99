/*
 * Stand-in for the list sync server (the real one cannot be had): serves every path that
 * ServerInfoRealization.RemoteServer calls, with its encoding (bodies are Base64 of the protobuf
 * message, 2xx on success, an error status otherwise), keeping all data in memory. Written from
 * RemoteServer's callers. Start: SyncServer.start(0) in tests, or main, on a free loopback port.
 */
package info.memoryleaks.syncserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import info.memoryleaks.Model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SyncServer {
    private static final int OK = 200;
    private static final int BAD_REQUEST = 400;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> keyOwners = new HashMap<>();
    private final Map<String, Set<String>> userLists = new HashMap<>();
    private final Map<String, Model.LotList> lists = new HashMap<>();
    private final Map<String, List<String>> listLots = new HashMap<>();
    private final Map<String, Model.Lot> lots = new HashMap<>();
    private final Map<String, String> secrets = new HashMap<>();
    private long nextId = 1;

    private SyncServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static SyncServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SyncServer result = new SyncServer(http);
        http.createContext("/user/", result::handle);
        http.start();
        return result;
    }

    /** The base URI that the app's server setting takes. */
    public String getUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(0);
        System.out.println("sync server stand-in at " + server.getUri());
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer ok(Message message) {
        return new Answer(OK, message.toByteArray());
    }

    private static Answer error(int status) {
        return new Answer(status, new byte[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] request = Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), request);
            }
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            answer = error(BAD_REQUEST);
        }
        byte[] body = answer.status == OK
                ? Base64.getEncoder().encode(answer.body)
                : "error".getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** path is "", "user", then the rest of the request path. */
    private Answer route(String method, String[] path, byte[] request) throws InvalidProtocolBufferException {
        boolean post = "POST".equals(method);
        if (path.length == 3 && post && "register".equals(path[2])) {
            return register(Model.UserIdentity.parseFrom(request));
        }
        if (path.length == 3 && post && "login".equals(path[2])) {
            return login(Model.UserIdentity.parseFrom(request));
        }
        String user = path.length > 3 ? keyOwners.get(path[2]) : null;
        if (user == null) {
            return error(FORBIDDEN);
        }
        String[] rest = java.util.Arrays.copyOfRange(path, 3, path.length);
        String route = method + " " + String.join("/", rest).replaceAll("[^/]+", "*");
        switch (route) {
            case "GET *":
                return "data".equals(rest[0]) ? userData(user) : error(NOT_FOUND);
            case "POST *":
                if ("list".equals(rest[0])) {
                    return createList(user, Model.LotList.parseFrom(request));
                }
                return "lot".equals(rest[0]) ? updateLot(user, Model.Lot.parseFrom(request)) : error(NOT_FOUND);
            case "POST */*":
                if ("list".equals(rest[0])) {
                    return updateList(user, rest[1], Model.LotList.parseFrom(request));
                }
                return "lot".equals(rest[1]) ? createLot(user, rest[0], Model.Lot.parseFrom(request)) : error(NOT_FOUND);
            case "GET */*":
                if ("list".equals(rest[0])) {
                    return canSee(user, rest[1]) ? ok(lists.get(rest[1])) : error(NOT_FOUND);
                }
                return "lot".equals(rest[0]) ? getLot(user, rest[1]) : error(NOT_FOUND);
            case "GET */*/*":
                if ("list".equals(rest[0]) && "share".equals(rest[1])) {
                    return access(user, rest[2]);
                }
                if ("list".equals(rest[0]) && "lots".equals(rest[2])) {
                    return listContent(user, rest[1]);
                }
                return "list".equals(rest[0]) && "share".equals(rest[2]) ? share(user, rest[1]) : error(NOT_FOUND);
            default:
                return error(NOT_FOUND);
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private boolean canSee(String user, String listId) {
        return userLists.get(user).contains(listId);
    }

    private Answer register(Model.UserIdentity identity) {
        Model.RegistrationAnswer.Result result = Model.RegistrationAnswer.Result.LOGIN_TAKEN;
        if (!passwords.containsKey(identity.getLogin())) {
            passwords.put(identity.getLogin(), identity.getPassword());
            userLists.put(identity.getLogin(), new LinkedHashSet<String>());
            result = Model.RegistrationAnswer.Result.OK;
        }
        return ok(Model.RegistrationAnswer.newBuilder().setResult(result).build());
    }

    private Answer login(Model.UserIdentity identity) {
        String password = passwords.get(identity.getLogin());
        if (password == null || !password.equals(identity.getPassword())) {
            return error(FORBIDDEN);
        }
        String key = UUID.randomUUID().toString();
        keyOwners.put(key, identity.getLogin());
        return ok(Model.AuthorisationAnswer.newBuilder().setKey(key).build());
    }

    private Answer userData(String user) {
        return ok(Model.UserData.newBuilder().addAllLists(userLists.get(user)).build());
    }

    private Answer createList(String user, Model.LotList list) {
        Model.LotList stored = list.toBuilder().setId(newId()).setOwnerid(user).build();
        lists.put(stored.getId(), stored);
        listLots.put(stored.getId(), new ArrayList<String>());
        userLists.get(user).add(stored.getId());
        return ok(stored);
    }

    private Answer updateList(String user, String listId, Model.LotList list) {
        if (!canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        Model.LotList stored = list.toBuilder().setId(listId).setOwnerid(lists.get(listId).getOwnerid()).build();
        lists.put(listId, stored);
        return ok(stored);
    }

    private Answer listContent(String user, String listId) {
        if (!canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        return ok(Model.LotListContent.newBuilder().addAllLotIds(listLots.get(listId)).build());
    }

    private Answer share(String user, String listId) {
        if (!canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(secret, listId);
        return new Answer(OK, secret.getBytes(StandardCharsets.US_ASCII));
    }

    private Answer access(String user, String secret) {
        String listId = secrets.get(secret);
        if (listId == null) {
            return error(NOT_FOUND);
        }
        userLists.get(user).add(listId);
        return ok(lists.get(listId));
    }

    private Answer createLot(String user, String listId, Model.Lot lot) {
        if (!canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        Model.Lot stored = lot.toBuilder().setId(newId()).build();
        lots.put(stored.getId(), stored);
        listLots.get(listId).add(stored.getId());
        return ok(stored);
    }

    private String listOfLot(String lotId) {
        for (Map.Entry<String, List<String>> entry : listLots.entrySet()) {
            if (entry.getValue().contains(lotId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Answer updateLot(String user, Model.Lot lot) {
        String listId = listOfLot(lot.getId());
        if (listId == null || !canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        lots.put(lot.getId(), lot);
        return ok(lot);
    }

    private Answer getLot(String user, String lotId) {
        String listId = listOfLot(lotId);
        if (listId == null || !canSee(user, listId)) {
            return error(NOT_FOUND);
        }
        return ok(lots.get(lotId));
    }
}

// Stand-in for the widget sync server, the app's backend behind each widget's REFRESH_URL, which
// can't be had here. A program of its own on the plain JDK: it serves POST /refreshWidget and
// POST /refreshRoutineWidget over HTTPS on 127.0.0.1:443 from a JSON file of users, each with a
// token, the ids of friends, tasks and routines, and computes every payload's counts from the
// statuses. Run: WidgetSyncServer USERS_JSON KEYSTORE_P12 STORE_PASSWORD
package widgetsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetSyncServer {
    private static final String SELF = "__SELF__";

    public static void main(String[] args) throws Exception {
        JSONArray users = new JSONArray(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/refreshWidget", exchange -> answer(exchange, users, false));
        server.createContext("/refreshRoutineWidget", exchange -> answer(exchange, users, true));
        server.start();
        System.out.println("Widget sync stand-in listening on https://127.0.0.1:443");
    }

    private static void answer(HttpExchange exchange, JSONArray users, boolean routines) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject user = find(users, "token", request.optString("token", ""));
            if (user == null) {
                status = 401;
                reply = "{\"ok\": false, \"error\": \"unknown token\"}";
            } else if (routines) {
                reply = routinesReply(users, user, request.optJSONArray("ownerIds")).toString();
            } else {
                reply = tasksReply(users, user).toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"ok\": false, \"error\": \"bad request\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user's own tasks and those of every friend in the data. */
    private static JSONObject tasksReply(JSONArray users, JSONObject user) throws JSONException {
        JSONObject friends = new JSONObject();
        for (String friendId : friendIds(user)) {
            JSONObject friend = find(users, "id", friendId);
            if (friend != null) friends.put(friendId, tasksPayload(friend));
        }
        return new JSONObject().put("ok", true).put("own", tasksPayload(user)).put("friends", friends);
    }

    /** Only the owners asked for: __SELF__ is the user, another id only if it is the user's friend. */
    private static JSONObject routinesReply(JSONArray users, JSONObject user, JSONArray ownerIds) throws JSONException {
        JSONObject reply = new JSONObject().put("ok", true);
        JSONObject friends = new JSONObject();
        List<String> userFriends = friendIds(user);
        for (int i = 0; ownerIds != null && i < ownerIds.length(); i++) {
            String ownerId = ownerIds.optString(i, "");
            JSONObject friend = find(users, "id", ownerId);
            if (SELF.equals(ownerId)) reply.put("own", routinesPayload(user));
            else if (friend != null && userFriends.contains(ownerId)) friends.put(ownerId, routinesPayload(friend));
        }
        return reply.put("friends", friends);
    }

    /** Counts running, pending, completed and no_needed (as noNeeded); a missing status is pending. */
    private static JSONObject tasksPayload(JSONObject owner) throws JSONException {
        JSONArray tasks = owner.optJSONArray("tasks");
        if (tasks == null) tasks = new JSONArray();
        JSONObject counts = new JSONObject().put("running", 0).put("pending", 0).put("completed", 0).put("noNeeded", 0);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            String status = task == null ? "" : task.optString("status", "pending");
            String key = "no_needed".equals(status) ? "noNeeded" : status;
            if (counts.has(key)) counts.put(key, counts.getInt(key) + 1);
        }
        return new JSONObject().put("counts", counts).put("tasks", tasks);
    }

    /** Counts yes, pending (also a missing status) and no, which takes every other status. */
    private static JSONObject routinesPayload(JSONObject owner) throws JSONException {
        JSONArray routines = owner.optJSONArray("routines");
        if (routines == null) routines = new JSONArray();
        JSONObject counts = new JSONObject().put("yes", 0).put("no", 0).put("pending", 0);
        for (int i = 0; i < routines.length(); i++) {
            JSONObject routine = routines.optJSONObject(i);
            if (routine == null) continue;
            String status = routine.optString("status", "pending");
            String key = "yes".equals(status) || "pending".equals(status) ? status : "no";
            counts.put(key, counts.getInt(key) + 1);
        }
        return new JSONObject().put("counts", counts).put("routines", routines);
    }

    private static List<String> friendIds(JSONObject user) {
        List<String> ids = new ArrayList<>();
        JSONArray friends = user.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) ids.add(friends.optString(i, ""));
        return ids;
    }

    private static JSONObject find(JSONArray users, String key, String value) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && !value.isEmpty() && value.equals(user.optString(key, ""))) return user;
        }
        return null;
    }
}

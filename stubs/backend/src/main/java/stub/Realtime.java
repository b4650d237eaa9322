/*
 * Backend stand-in for the Supabase project's realtime service (/realtime/v1/websocket), which
 * can't be had here: the Phoenix channel messages the client speaks (phx_join with a
 * postgres_changes config answered by phx_reply with the subscription ids, heartbeat,
 * access_token, phx_leave), and postgres_changes events. Row changes in the app's tables are
 * captured by a trigger into stub.changes (so REST writes, RPC writes and direct SQL all count) and
 * go to the subscribers of that table whose signed-in user is the row's user (its user_id).
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.websocket.WsContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.postgresql.PGConnection;

/**
 * Keeps one Client per websocket session, holding the user id taken from the latest verified token
 * and the subscriptions of each joined topic. A daemon thread listens on a Postgres notification
 * channel and, after each wake-up or one-second timeout, empties stub.changes in id order. It then
 * sends each change to the clients whose user id equals the row's user_id, tagged with the ids of
 * the matching subscriptions. Each subscription id is a hash of its event, schema and table.
 */
final class Realtime {
    private static final class Sub {
        final int id;
        final String event;
        final String schema;
        final String table;

        Sub(String event, String schema, String table) {
            // The id is a hash of the subscription, as the real service makes it, so a channel
            // that joins again (the client rejoins every channel after a reconnect) keeps its ids,
            // and an event sent with the ids of an earlier join still matches on the client.
            this.id = java.util.Objects.hash(event, schema, table) & Integer.MAX_VALUE;
            this.event = event;
            this.schema = schema;
            this.table = table;
        }
    }

    private static final class Client {
        final WsContext ws;
        volatile String userId;
        final Map<String, List<Sub>> channels = new ConcurrentHashMap<>();

        Client(WsContext ws) {
            this.ws = ws;
        }

        void send(ObjectNode msg) {
            synchronized (this) {
                try {
                    ws.send(msg.toString());
                } catch (Exception e) {
                    System.err.println("[stub] realtime send failed: " + e.getMessage());
                }
            }
        }
    }

    private final Db db;
    private final Jwt jwt;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, ArrayNode> columnsByTable = new ConcurrentHashMap<>();

    Realtime(Db db, Jwt jwt) {
        this.db = db;
        this.jwt = jwt;
    }

    void routes(Javalin app) {
        app.ws("/realtime/v1/websocket", ws -> {
            ws.onConnect(ctx -> {
                ctx.enableAutomaticPings();
                clients.put(ctx.sessionId(), new Client(ctx));
            });
            ws.onClose(ctx -> clients.remove(ctx.sessionId()));
            ws.onError(ctx -> clients.remove(ctx.sessionId()));
            ws.onMessage(ctx -> {
                Client client = clients.get(ctx.sessionId());
                if (client != null) onMessage(client, Jwt.JSON.readTree(ctx.message()));
            });
        });
    }

    private void onMessage(Client client, JsonNode msg) {
        String topic = msg.path("topic").asText();
        String event = msg.path("event").asText();
        JsonNode payload = msg.path("payload");
        JsonNode ref = msg.get("ref");
        ObjectNode response = Jwt.JSON.createObjectNode();
        switch (event) {
            case "phx_join" -> {
                if (payload.hasNonNull("access_token")) client.userId = userOf(payload.get("access_token").asText());
                List<Sub> subs = new ArrayList<>();
                ArrayNode echoed = response.putArray("postgres_changes");
                for (JsonNode pc : payload.path("config").path("postgres_changes")) {
                    // A filter given in a postgres_changes config is never read, so a subscription
                    // receives every matching change of its table, unlike Supabase Realtime, which
                    // applies the filter on the server.
                    Sub s = new Sub(pc.path("event").asText("*"), pc.path("schema").asText("public"),
                            pc.hasNonNull("table") ? pc.get("table").asText() : null);
                    subs.add(s);
                    ObjectNode e = echoed.addObject();
                    e.put("id", s.id);
                    e.put("event", s.event);
                    e.put("schema", s.schema);
                    if (s.table != null) e.put("table", s.table);
                }
                client.channels.put(topic, subs);
                reply(client, topic, ref, "ok", response);
                ObjectNode system = Jwt.JSON.createObjectNode();
                system.put("topic", topic);
                system.put("event", "system");
                ObjectNode sp = system.putObject("payload");
                sp.put("channel", topic.replaceFirst("^realtime:", ""));
                sp.put("extension", "postgres_changes");
                sp.put("message", "Subscribed to PostgreSQL");
                sp.put("status", "ok");
                system.putNull("ref");
                if (!subs.isEmpty()) client.send(system);
            }
            case "phx_leave" -> {
                client.channels.remove(topic);
                reply(client, topic, ref, "ok", response);
            }
            case "access_token" -> {
                if (payload.hasNonNull("access_token")) client.userId = userOf(payload.get("access_token").asText());
                reply(client, topic, ref, "ok", response);
            }
            // Broadcast and presence messages get an ok reply here but are neither relayed nor
            // tracked, unlike Supabase Realtime.
            default -> reply(client, topic, ref, "ok", response);
        }
    }

    private String userOf(String token) {
        JsonNode claims = jwt.verify(token);
        return claims == null || !"authenticated".equals(claims.path("role").asText()) ? null : claims.path("sub").asText();
    }

    private static void reply(Client client, String topic, JsonNode ref, String status, ObjectNode response) {
        ObjectNode m = Jwt.JSON.createObjectNode();
        m.put("topic", topic);
        m.put("event", "phx_reply");
        ObjectNode p = m.putObject("payload");
        p.put("status", status);
        p.set("response", response);
        m.set("ref", ref == null ? Jwt.JSON.nullNode() : ref);
        client.send(m);
    }

    /** Starts the thread that turns captured row changes into postgres_changes events. */
    void start() {
        Thread t = new Thread(() -> {
            while (true) {
                try (Connection c = db.open(Db.DB_NAME)) {
                    try (Statement st = c.createStatement()) {
                        st.execute("listen stub_changes");
                    }
                    PGConnection pg = c.unwrap(PGConnection.class);
                    while (true) {
                        pg.getNotifications(1000);
                        drain(c);
                    }
                } catch (Exception e) {
                    System.err.println("[stub] realtime listener: " + e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }, "stub-realtime");
        t.setDaemon(true);
        t.start();
    }

    private void drain(Connection c) throws Exception {
        List<ObjectNode> changes = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("with d as (delete from stub.changes returning *) "
                     + "select schema_name, table_name, op, record::text, old_record::text, at from d order by id")) {
            while (rs.next()) {
                ObjectNode ch = Jwt.JSON.createObjectNode();
                ch.put("schema", rs.getString(1));
                ch.put("table", rs.getString(2));
                ch.put("type", rs.getString(3));
                if (rs.getString(4) != null) ch.set("record", Jwt.JSON.readTree(rs.getString(4)));
                if (rs.getString(5) != null) ch.set("old_record", Jwt.JSON.readTree(rs.getString(5)));
                ch.put("commit_timestamp", rs.getObject(6, OffsetDateTime.class).toInstant().toString());
                changes.add(ch);
            }
        }
        for (ObjectNode ch : changes) dispatch(c, ch);
    }

    private void dispatch(Connection c, ObjectNode ch) throws Exception {
        String schema = ch.get("schema").asText();
        String table = ch.get("table").asText();
        String type = ch.get("type").asText();
        JsonNode row = ch.has("record") ? ch.get("record") : ch.get("old_record");
        String owner = row != null && row.hasNonNull("user_id") ? row.get("user_id").asText() : null;
        // A row without user_id reaches no subscriber. Only ownership decides who receives a
        // change, where Supabase Realtime checks the row-level security policies for each
        // subscriber.
        if (owner == null) return;
        for (Client client : clients.values()) {
            if (!owner.equals(client.userId)) continue;
            for (Map.Entry<String, List<Sub>> channel : client.channels.entrySet()) {
                ArrayNode ids = Jwt.JSON.createArrayNode();
                for (Sub s : channel.getValue()) {
                    if (!s.schema.equals(schema)) continue;
                    if (s.table != null && !s.table.equals(table)) continue;
                    if (!s.event.equals("*") && !s.event.equals(type)) continue;
                    ids.add(s.id);
                }
                if (ids.isEmpty()) continue;
                ObjectNode m = Jwt.JSON.createObjectNode();
                m.put("topic", channel.getKey());
                m.put("event", "postgres_changes");
                ObjectNode p = m.putObject("payload");
                p.set("ids", ids);
                ObjectNode data = p.putObject("data");
                data.put("schema", schema);
                data.put("table", table);
                data.put("commit_timestamp", ch.get("commit_timestamp").asText());
                data.put("type", type);
                data.set("columns", columns(c, table));
                if (ch.has("record")) data.set("record", ch.get("record"));
                if (ch.has("old_record")) data.set("old_record", ch.get("old_record"));
                data.putNull("errors");
                m.putNull("ref");
                client.send(m);
            }
        }
    }

    private ArrayNode columns(Connection c, String table) throws Exception {
        ArrayNode cached = columnsByTable.get(table);
        if (cached != null) return cached;
        ArrayNode cols = Jwt.JSON.createArrayNode();
        try (PreparedStatement ps = c.prepareStatement(
                "select a.attname, t.typname from pg_attribute a join pg_type t on t.oid = a.atttypid "
                        + "where a.attrelid = to_regclass(format('public.%I', ?::text)) and a.attnum > 0 and not a.attisdropped order by a.attnum")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ObjectNode col = cols.addObject();
                    col.put("name", rs.getString(1));
                    col.put("type", rs.getString(2));
                }
            }
        }
        columnsByTable.put(table, cols);
        return cols;
    }
}

/*
 * Backend stand-in: one small program on 127.0.0.1 that stands in for the app's Supabase project
 * (auth, PostgREST, storage, realtime) and for its rewards server, neither of which can be had on
 * this machine. It is backed by a real PostgreSQL database loaded from supabase/schema.sql.
 *
 * Usage: java -jar backend-stub.jar [port]   (port also from STUB_PORT; default 54321)
 * Environment: STUB_SCHEMA (path of schema.sql), PGHOST, PGPORT, PGUSER, PGPASSWORD,
 * STUB_JWT_SECRET, STUB_SITE_URL (default redirect target of the stand-in sign-in providers).
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import java.nio.file.Path;
import java.time.Duration;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;

public final class Main {
    static final class Caller {
        final String id;
        final String email;

        Caller(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : env("STUB_PORT", "54321"));
        Path schema = Path.of(env("STUB_SCHEMA", defaultSchemaPath()));
        Db db = new Db(env("PGHOST", "127.0.0.1"), Integer.parseInt(env("PGPORT", "5432")),
                env("PGUSER", "postgres"), env("PGPASSWORD", "postgres"));
        db.recreate(schema);
        Jwt jwt = new Jwt(env("STUB_JWT_SECRET", "stand-in-jwt-secret-for-local-tests-only-0123456789"));

        Realtime realtime = new Realtime(db, jwt);
        Javalin app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.http.maxRequestSize = 32L * 1024 * 1024;
            config.jetty.defaultHost = env("STUB_HOST", "127.0.0.1");
            config.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofMinutes(10)));
        });
        app.exception(ApiError.class, (e, ctx) -> json(ctx, e.status, e.body));
        app.exception(Exception.class, (e, ctx) -> {
            e.printStackTrace();
            json(ctx, 500, ApiError.rest(500, "STUB500", String.valueOf(e.getMessage())).body);
        });
        app.after(ctx -> System.out.println("[stub] " + ctx.method() + " " + ctx.path()
                + (ctx.queryString() == null ? "" : "?" + ctx.queryString()) + " -> " + ctx.statusCode()));
        app.get("/health", ctx -> ctx.result("ok " + ProcessHandle.current().pid()));

        new Auth(db, jwt, env("STUB_SITE_URL", "com.symedex.app://login-callback")).routes(app);
        new Rest(db, jwt).routes(app);
        new Storage(db, jwt).routes(app);
        new Rewards(db, jwt).routes(app);
        realtime.routes(app);
        realtime.start();

        app.start(port);
        // Idle keep-alive connections stay open as long as idle websockets: the app's HTTP client
        // keeps them pooled for minutes, and one closed here just as it is reused fails a POST.
        for (Connector c : app.jettyServer().server().getConnectors()) {
            ((ServerConnector) c).setIdleTimeout(Duration.ofMinutes(10).toMillis());
        }
        System.out.println("[stub] backend stand-in listening on http://127.0.0.1:" + port);
    }

    private static String defaultSchemaPath() {
        try {
            // <repo>/stubs/backend/target/backend-stub.jar -> <repo>/supabase/schema.sql
            Path jar = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return jar.getParent().getParent().getParent().getParent().resolve("supabase/schema.sql").toString();
        } catch (Exception e) {
            return "supabase/schema.sql";
        }
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    static void json(Context ctx, int status, JsonNode body) {
        ctx.status(status).contentType("application/json; charset=utf-8").result(body.toString());
    }

    static JsonNode body(Context ctx) {
        String text = ctx.body();
        if (text == null || text.isBlank()) return Jwt.JSON.createObjectNode();
        try {
            return Jwt.JSON.readTree(text);
        } catch (Exception e) {
            throw ApiError.rest(400, "PGRST102", "Empty or invalid json");
        }
    }

    static String bearer(Context ctx) {
        String h = ctx.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return h.substring(7).trim();
    }

    /**
     * The signed-in caller from the bearer token, or null when the request carries no user token
     * (no token, or the anon key). A user token that is forged or expired is refused with 401.
     */
    static Caller caller(Context ctx, Jwt jwt) {
        String token = bearer(ctx);
        JsonNode peek = Jwt.peek(token);
        if (peek == null || !"authenticated".equals(peek.path("role").asText())) return null;
        JsonNode claims = jwt.verify(token);
        if (claims == null) {
            ObjectNode b = Jwt.JSON.createObjectNode();
            b.put("code", "PGRST303");
            b.put("message", "JWT expired");
            b.putNull("details");
            b.putNull("hint");
            b.put("error_code", "bad_jwt");
            b.put("msg", "invalid JWT: unable to parse or verify signature, token is expired");
            b.put("error", "Unauthorized");
            throw new ApiError(401, b);
        }
        return new Caller(claims.path("sub").asText(), claims.path("email").asText(null));
    }

    static Caller requireUser(Context ctx, Jwt jwt) {
        Caller c = caller(ctx, jwt);
        if (c == null) {
            ObjectNode b = Jwt.JSON.createObjectNode();
            b.put("code", 401);
            b.put("error_code", "no_authorization");
            b.put("msg", "This endpoint requires a valid Bearer token");
            b.put("error", "Unauthorized");
            throw new ApiError(401, b);
        }
        return c;
    }

    static String baseUrl(Context ctx) {
        String host = ctx.header("Host");
        return "http://" + (host == null ? "127.0.0.1:" + ctx.port() : host);
    }
}

/*
 * Backend stand-in for the Supabase project's auth service (/auth/v1), which can't be had here:
 * email sign-up and sign-in, refresh token grants, reading and updating the user, sign-out,
 * and a plain stand-in for the Google/Facebook sign-in providers (no real provider is contacted:
 * authorize redirects straight back to the app's redirect URL for a stand-in user of that
 * provider). Users live in auth.users / auth.identities of the app's schema.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the auth routes over Javalin: email sign-up and password sign-in, refresh grants, user
 * reads and updates, sign-out, provider sign-in, and linking and unlinking of identities. Each
 * route does its work inside db.tx. Users and identities are kept in auth tables, refresh tokens
 * in stub.refresh_tokens, and access tokens are signed by Jwt and expire after EXPIRES_IN seconds.
 */
final class Auth {
    static final int EXPIRES_IN = 3600;
    private static final Set<String> PROVIDERS = Set.of("google", "facebook");

    private final Db db;
    private final Jwt jwt;
    private final String siteUrl;
    /** Pending identity links: flow id -> [userId, provider, redirectTo]. */
    private final Map<String, String[]> linkFlows = new ConcurrentHashMap<>();

    Auth(Db db, Jwt jwt, String siteUrl) {
        this.db = db;
        this.jwt = jwt;
        this.siteUrl = siteUrl;
    }

    void routes(Javalin app) {
        app.post("/auth/v1/signup", this::signup);
        app.post("/auth/v1/token", this::token);
        app.get("/auth/v1/user", ctx -> Main.json(ctx, 200, db.tx(c -> user(c, UUID.fromString(Main.requireUser(ctx, jwt).id)))));
        app.put("/auth/v1/user", this::updateUser);
        app.post("/auth/v1/logout", this::logout);
        app.get("/auth/v1/authorize", this::authorize);
        app.get("/auth/v1/user/identities/authorize", this::linkAuthorize);
        app.get("/auth/v1/stand-in/link", this::linkComplete);
        app.delete("/auth/v1/user/identities/{id}", this::unlink);
    }

    // --- sign-up and sign-in ---

    private void signup(Context ctx) throws Exception {
        JsonNode body = Main.body(ctx);
        String email = text(body, "email");
        String password = text(body, "password");
        if (email == null || email.isBlank()) throw ApiError.auth(400, "validation_failed", "To signup, please provide your email");
        if (password == null || password.isEmpty()) throw ApiError.auth(400, "validation_failed", "Signup requires a valid password");
        if (password.length() < 6) {
            ApiError e = ApiError.auth(422, "weak_password", "Password should be at least 6 characters.");
            e.body.putObject("weak_password").putArray("reasons").add("length");
            throw e;
        }
        String mail = email.trim().toLowerCase(Locale.ROOT);
        JsonNode data = body.get("data");
        // Sign-up always answers with a session and marks the email verified. Supabase does this
        // only when email confirmation is turned off; with confirmation on, it returns no session
        // until the email is confirmed.
        ObjectNode session = db.tx(c -> {
            if (findUserByEmail(c, mail) != null) throw ApiError.auth(422, "user_already_exists", "User already registered");
            UUID id = UUID.randomUUID();
            ObjectNode meta = data != null && data.isObject() ? ((ObjectNode) data).deepCopy() : Jwt.JSON.createObjectNode();
            meta.put("email", mail);
            meta.put("sub", id.toString());
            meta.put("email_verified", true);
            insertUser(c, id, mail, Jwt.hashPassword(password), meta, "email");
            ObjectNode identityData = Jwt.JSON.createObjectNode();
            identityData.put("sub", id.toString());
            identityData.put("email", mail);
            identityData.put("email_verified", true);
            insertIdentity(c, id, "email", id.toString(), identityData);
            return session(c, id);
        });
        Main.json(ctx, 200, session);
    }

    private void token(Context ctx) throws Exception {
        String grant = ctx.queryParam("grant_type");
        JsonNode body = Main.body(ctx);
        ObjectNode session;
        if ("password".equals(grant)) {
            String email = text(body, "email");
            String password = text(body, "password");
            session = db.tx(c -> {
                UUID id = email == null ? null : findUserByEmail(c, email.trim().toLowerCase(Locale.ROOT));
                String hash = null;
                if (id != null) {
                    try (PreparedStatement ps = c.prepareStatement("select encrypted_password from auth.users where id = ?")) {
                        ps.setObject(1, id);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) hash = rs.getString(1);
                        }
                    }
                }
                if (id == null || !Jwt.checkPassword(password, hash)) {
                    throw ApiError.auth(400, "invalid_credentials", "Invalid login credentials");
                }
                return session(c, id);
            });
        } else if ("refresh_token".equals(grant)) {
            String refresh = text(body, "refresh_token");
            // The used refresh token stays valid, and session() adds a new one beside it.
            // Supabase, with refresh token rotation on (its default), revokes the used token.
            session = db.tx(c -> {
                UUID id = null;
                try (PreparedStatement ps = c.prepareStatement(
                        "select user_id from stub.refresh_tokens where token = ? and not revoked")) {
                    ps.setString(1, refresh);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) id = (UUID) rs.getObject(1);
                    }
                }
                if (id == null || !userExists(c, id)) {
                    throw ApiError.auth(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
                }
                return session(c, id);
            });
        } else {
            throw ApiError.auth(400, "unsupported_grant_type", "unsupported_grant_type");
        }
        Main.json(ctx, 200, session);
    }

    private void logout(Context ctx) throws Exception {
        Main.Caller caller = Main.requireUser(ctx, jwt);
        // Every refresh token of the user is revoked, whatever the scope query parameter says.
        // Supabase also accepts scope=local or scope=others to end only the current session or
        // only the other ones.
        db.tx(c -> {
            try (PreparedStatement ps = c.prepareStatement("update stub.refresh_tokens set revoked = true where user_id = ?")) {
                ps.setObject(1, UUID.fromString(caller.id));
                ps.executeUpdate();
            }
            return null;
        });
        ctx.status(204);
    }

    private void updateUser(Context ctx) throws Exception {
        Main.Caller caller = Main.requireUser(ctx, jwt);
        JsonNode body = Main.body(ctx);
        UUID id = UUID.fromString(caller.id);
        // Only data and password are read from the body. A change of email or phone, which
        // Supabase accepts (sending a confirmation for email), is ignored here.
        ObjectNode user = db.tx(c -> {
            JsonNode data = body.get("data");
            if (data != null && data.isObject()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "update auth.users set raw_user_meta_data = coalesce(raw_user_meta_data, '{}'::jsonb) || ?::jsonb where id = ?")) {
                    ps.setString(1, data.toString());
                    ps.setObject(2, id);
                    ps.executeUpdate();
                }
            }
            String password = text(body, "password");
            if (password != null) {
                if (password.length() < 6) {
                    ApiError e = ApiError.auth(422, "weak_password", "Password should be at least 6 characters.");
                    e.body.putObject("weak_password").putArray("reasons").add("length");
                    throw e;
                }
                try (PreparedStatement ps = c.prepareStatement("update auth.users set encrypted_password = ? where id = ?")) {
                    ps.setString(1, Jwt.hashPassword(password));
                    ps.setObject(2, id);
                    ps.executeUpdate();
                }
                // An account that had no password (provider sign-in only) now also has an email
                // identity, so email sign-in works for it.
                if (!hasIdentity(c, id, "email")) {
                    ObjectNode identityData = Jwt.JSON.createObjectNode();
                    identityData.put("sub", id.toString());
                    identityData.put("email", caller.email);
                    identityData.put("email_verified", true);
                    insertIdentity(c, id, "email", id.toString(), identityData);
                }
            }
            syncAppMetadata(c, id);
            return user(c, id);
        });
        Main.json(ctx, 200, user);
    }

    // --- stand-in sign-in providers ---

    /**
     * GET authorize?provider=google|facebook&redirect_to=...: signs in the stand-in user of that
     * provider ("<provider>.user@example.com") and redirects to redirect_to with #access_token=...
     * (implicit flow).
     */
    private void authorize(Context ctx) throws Exception {
        String provider = ctx.queryParam("provider");
        if (provider == null || !PROVIDERS.contains(provider)) {
            throw ApiError.auth(400, "validation_failed", "Unsupported provider: Provider " + provider + " could not be found");
        }
        String redirectTo = redirectTarget(ctx.queryParam("redirect_to"));
        String email = provider + ".user@example.com";
        // No provider page is shown: the fixed user of that provider is signed in and sent
        // straight back. Supabase would first redirect to the provider's own sign-in screen.
        String location = db.tx(c -> {
            UUID id = signInWithProvider(c, provider, email);
            return finishRedirect(c, id, redirectTo);
        });
        ctx.redirect(location, io.javalin.http.HttpStatus.FOUND);
    }

    /**
     * GET user/identities/authorize?skip_http_redirect=true (signed in): starts linking the provider
     * to the caller and answers {url}, the stand-in provider page that completes the link.
     */
    private void linkAuthorize(Context ctx) throws Exception {
        Main.Caller caller = Main.requireUser(ctx, jwt);
        String provider = ctx.queryParam("provider");
        if (provider == null || !PROVIDERS.contains(provider)) {
            throw ApiError.auth(400, "validation_failed", "Unsupported provider: Provider " + provider + " could not be found");
        }
        String flow = Jwt.randomToken(18);
        linkFlows.put(flow, new String[] {caller.id, provider, redirectTarget(ctx.queryParam("redirect_to"))});
        ObjectNode out = Jwt.JSON.createObjectNode();
        // The url points to this server's own link page, where Supabase returns the provider's
        // authorization URL.
        out.put("url", Main.baseUrl(ctx) + "/auth/v1/stand-in/link?flow=" + flow);
        Main.json(ctx, 200, out);
    }

    /** The stand-in provider page for a link: adds the identity and redirects back to the app. */
    private void linkComplete(Context ctx) throws Exception {
        String[] flow = linkFlows.remove(String.valueOf(ctx.queryParam("flow")));
        if (flow == null) throw ApiError.auth(404, "flow_state_not_found", "invalid flow state, no valid flow state found");
        UUID id = UUID.fromString(flow[0]);
        String provider = flow[1];
        String location = db.tx(c -> {
            if (!hasIdentity(c, id, provider)) {
                String email = userEmail(c, id);
                ObjectNode identityData = Jwt.JSON.createObjectNode();
                String providerId = provider + ":" + email;
                identityData.put("sub", providerId);
                identityData.put("email", email);
                identityData.put("email_verified", true);
                identityData.put("provider_id", providerId);
                insertIdentity(c, id, provider, providerId, identityData);
                syncAppMetadata(c, id);
            }
            return finishRedirect(c, id, flow[2]);
        });
        ctx.redirect(location, io.javalin.http.HttpStatus.FOUND);
    }

    private void unlink(Context ctx) throws Exception {
        Main.Caller caller = Main.requireUser(ctx, jwt);
        UUID id = UUID.fromString(caller.id);
        String identityId = ctx.pathParam("id");
        db.tx(c -> {
            int count = 0;
            try (PreparedStatement ps = c.prepareStatement("select count(*) from auth.identities where user_id = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    count = rs.getInt(1);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "select 1 from auth.identities where user_id = ? and (id::text = ? or provider_id = ?)")) {
                ps.setObject(1, id);
                ps.setString(2, identityId);
                ps.setString(3, identityId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw ApiError.auth(404, "identity_not_found", "Identity doesn't exist");
                }
            }
            if (count <= 1) throw ApiError.auth(422, "single_identity_not_deletable", "User must have at least 1 identity after unlinking");
            try (PreparedStatement ps = c.prepareStatement(
                    "delete from auth.identities where user_id = ? and (id::text = ? or provider_id = ?)")) {
                ps.setObject(1, id);
                ps.setString(2, identityId);
                ps.setString(3, identityId);
                ps.executeUpdate();
            }
            syncAppMetadata(c, id);
            return null;
        });
        ctx.status(204);
    }

    private String redirectTarget(String redirectTo) {
        return redirectTo == null || redirectTo.isBlank() || "null".equals(redirectTo) ? siteUrl : redirectTo;
    }

    /** The Location for a finished provider step: the session in the fragment (implicit flow). */
    private String finishRedirect(Connection c, UUID id, String redirectTo) throws Exception {
        ObjectNode s = session(c, id);
        String base = redirectTo.contains("#") ? redirectTo.substring(0, redirectTo.indexOf('#')) : redirectTo;
        return base + "#access_token=" + enc(s.get("access_token").asText())
                + "&expires_at=" + s.get("expires_at").asLong()
                + "&expires_in=" + EXPIRES_IN
                + "&refresh_token=" + enc(s.get("refresh_token").asText())
                + "&token_type=bearer&type=";
    }

    /** The user that signs in through the stand-in provider, created (or linked by email) on first use. */
    private UUID signInWithProvider(Connection c, String provider, String email) throws Exception {
        String providerId = provider + ":" + email;
        try (PreparedStatement ps = c.prepareStatement("select user_id from auth.identities where provider = ? and provider_id = ?")) {
            ps.setString(1, provider);
            ps.setString(2, providerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return (UUID) rs.getObject(1);
            }
        }
        String name = "Stand-in " + provider.substring(0, 1).toUpperCase(Locale.ROOT) + provider.substring(1) + " User";
        ObjectNode identityData = Jwt.JSON.createObjectNode();
        identityData.put("sub", providerId);
        identityData.put("email", email);
        identityData.put("email_verified", true);
        identityData.put("full_name", name);
        identityData.put("name", name);
        identityData.put("provider_id", providerId);
        UUID id = findUserByEmail(c, email);
        if (id == null) {
            id = UUID.randomUUID();
            insertUser(c, id, email, null, identityData.deepCopy(), provider);
        }
        insertIdentity(c, id, provider, providerId, identityData);
        syncAppMetadata(c, id);
        return id;
    }

    // --- users, sessions ---

    private ObjectNode session(Connection c, UUID id) throws Exception {
        ObjectNode user = user(c, id);
        long now = Jwt.now();
        ObjectNode claims = Jwt.JSON.createObjectNode();
        claims.put("iss", "stand-in/auth/v1");
        claims.put("sub", id.toString());
        claims.put("aud", "authenticated");
        claims.put("exp", now + EXPIRES_IN);
        claims.put("iat", now);
        claims.put("email", user.path("email").asText());
        claims.put("phone", "");
        claims.put("role", "authenticated");
        claims.set("app_metadata", user.get("app_metadata"));
        claims.set("user_metadata", user.get("user_metadata"));
        claims.put("session_id", UUID.randomUUID().toString());
        String refresh = Jwt.randomToken(24);
        try (PreparedStatement ps = c.prepareStatement("insert into stub.refresh_tokens(token, user_id) values (?, ?)")) {
            ps.setString(1, refresh);
            ps.setObject(2, id);
            ps.executeUpdate();
        }
        ObjectNode s = Jwt.JSON.createObjectNode();
        s.put("access_token", jwt.sign(claims));
        s.put("token_type", "bearer");
        s.put("expires_in", EXPIRES_IN);
        s.put("expires_at", now + EXPIRES_IN);
        s.put("refresh_token", refresh);
        s.set("user", user);
        return s;
    }

    /** The user object as the auth API returns it (user_metadata, app_metadata, identities). */
    static ObjectNode user(Connection c, UUID id) throws Exception {
        ObjectNode u = Jwt.JSON.createObjectNode();
        try (PreparedStatement ps = c.prepareStatement(
                "select email, coalesce(raw_user_meta_data, '{}'::jsonb)::text, coalesce(raw_app_meta_data, '{}'::jsonb)::text, "
                        + "created_at from auth.users where id = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw ApiError.auth(403, "user_not_found", "User from sub claim in JWT does not exist");
                String created = iso(rs.getObject(4, OffsetDateTime.class));
                u.put("id", id.toString());
                u.put("aud", "authenticated");
                u.put("role", "authenticated");
                u.put("email", rs.getString(1));
                u.put("email_confirmed_at", created);
                u.put("phone", "");
                u.put("confirmed_at", created);
                // last_sign_in_at and updated_at are the time of each read, not stored values as
                // in Supabase.
                u.put("last_sign_in_at", iso(OffsetDateTime.now()));
                u.set("app_metadata", Jwt.JSON.readTree(rs.getString(3)));
                u.set("user_metadata", Jwt.JSON.readTree(rs.getString(2)));
                u.put("created_at", created);
                u.put("updated_at", iso(OffsetDateTime.now()));
                u.put("is_anonymous", false);
            }
        }
        ArrayNode identities = u.putArray("identities");
        try (PreparedStatement ps = c.prepareStatement(
                "select id::text, provider, provider_id, coalesce(identity_data, '{}'::jsonb)::text, created_at "
                        + "from auth.identities where user_id = ? order by created_at, provider")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ObjectNode i = identities.addObject();
                    String created = iso(rs.getObject(5, OffsetDateTime.class));
                    i.put("identity_id", rs.getString(1));
                    i.put("id", rs.getString(3));
                    i.put("user_id", id.toString());
                    i.set("identity_data", Jwt.JSON.readTree(rs.getString(4)));
                    i.put("provider", rs.getString(2));
                    i.put("last_sign_in_at", created);
                    i.put("created_at", created);
                    i.put("updated_at", created);
                }
            }
        }
        return u;
    }

    private static String iso(OffsetDateTime t) {
        return t == null ? null : t.toInstant().toString();
    }

    private void insertUser(Connection c, UUID id, String email, String passwordHash, ObjectNode meta, String provider) throws Exception {
        ObjectNode app = Jwt.JSON.createObjectNode();
        app.put("provider", provider);
        app.putArray("providers").add(provider);
        try (PreparedStatement ps = c.prepareStatement(
                "insert into auth.users(id, email, encrypted_password, raw_user_meta_data, raw_app_meta_data, created_at) "
                        + "values (?, ?, ?, ?::jsonb, ?::jsonb, now())")) {
            ps.setObject(1, id);
            ps.setString(2, email);
            ps.setString(3, passwordHash);
            ps.setString(4, meta.toString());
            ps.setString(5, app.toString());
            ps.executeUpdate();
        }
    }

    private static void insertIdentity(Connection c, UUID userId, String provider, String providerId, ObjectNode data) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "insert into auth.identities(id, user_id, provider, provider_id, identity_data, created_at) values (?, ?, ?, ?, ?::jsonb, now())")) {
            ps.setObject(1, UUID.randomUUID());
            ps.setObject(2, userId);
            ps.setString(3, provider);
            ps.setString(4, providerId);
            ps.setString(5, data.toString());
            ps.executeUpdate();
        }
    }

    /** Keeps app_metadata.providers in step with the linked identities (provider stays the first one). */
    private static void syncAppMetadata(Connection c, UUID id) throws Exception {
        Set<String> providers = new LinkedHashSet<>();
        try (PreparedStatement ps = c.prepareStatement("select provider from auth.identities where user_id = ? order by created_at")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) providers.add(rs.getString(1));
            }
        }
        ArrayNode list = Jwt.JSON.createArrayNode();
        providers.forEach(list::add);
        try (PreparedStatement ps = c.prepareStatement(
                "update auth.users set raw_app_meta_data = coalesce(raw_app_meta_data, '{}'::jsonb) || jsonb_build_object('providers', ?::jsonb) "
                        + "|| case when raw_app_meta_data->>'provider' is not null then '{}'::jsonb else jsonb_build_object('provider', ?::text) end where id = ?")) {
            ps.setString(1, list.toString());
            ps.setString(2, providers.isEmpty() ? "email" : providers.iterator().next());
            ps.setObject(3, id);
            ps.executeUpdate();
        }
    }

    private static UUID findUserByEmail(Connection c, String email) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("select id from auth.users where lower(email) = ?")) {
            ps.setString(1, email);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? (UUID) rs.getObject(1) : null;
            }
        }
    }

    private static String userEmail(Connection c, UUID id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("select email from auth.users where id = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static boolean userExists(Connection c, UUID id) throws Exception {
        return userEmail(c, id) != null;
    }

    private static boolean hasIdentity(Connection c, UUID id, String provider) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("select 1 from auth.identities where user_id = ? and provider = ?")) {
            ps.setObject(1, id);
            ps.setString(2, provider);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String text(JsonNode body, String field) {
        JsonNode n = body == null ? null : body.get(field);
        return n == null || n.isNull() ? null : n.asText();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}

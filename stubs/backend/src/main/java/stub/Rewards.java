/*
 * Backend stand-in for the app's rewards server, which can't be had here: the routes PromotionsApi
 * calls. The promo access check stays in force: status answers "restricted" unless the user is in
 * stub.promo_grants (only test code inserts there), and submit/revalidate refuse a shared link,
 * since a share can't be verified on this machine. Attachments (signed uploads) are unlocked only
 * for users with access, within a quota.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Every route resolves the caller from the request's token through Main.caller and fails with 401
 * when there is none. Access is looked up in stub.promo_grants inside db.tx on each request, so a
 * grant inserted by tests counts from the next call. Invite codes are md5 prefixes of user ids,
 * computed in Java for the caller and in SQL when a claim looks up the code's owner. Signed
 * uploads are stored in stub.upload_tokens with a fifteen-minute expiry, and the quota is checked
 * against the sizes summed from stub.objects.
 */
final class Rewards {
    static final long QUOTA_BYTES = 50L * 1024 * 1024;
    static final long MAX_FILE_BYTES = 10L * 1024 * 1024;
    static final String NOT_VERIFIABLE = "The shared post could not be verified: sharing can't be checked on this server";
    private static final Map<String, String> EXTENSIONS = Map.of(
            "image/jpeg", "jpg", "image/jpg", "jpg", "image/png", "png", "image/webp", "webp", "image/gif", "gif", "image/heic", "heic");

    private final Db db;
    private final Jwt jwt;

    Rewards(Db db, Jwt jwt) {
        this.db = db;
        this.jwt = jwt;
    }

    void routes(Javalin app) {
        app.get("/api/promotions/status", this::status);
        app.post("/api/promotions/submit", this::submit);
        app.post("/api/promotions/revalidate", this::revalidate);
        app.post("/api/referrals/claim", this::claim);
        app.post("/api/uploads/sign", this::signUpload);
        app.post("/api/uploads/confirm", this::confirmUpload);
        app.get("/share/post", ctx -> ctx.html("<!doctype html><title>Personal Money Management</title>"
                + "<p>Personal Money Management: keep track of income, expenses, budgets and savings in one place.</p>"));
    }

    private Main.Caller caller(Context ctx) {
        Main.Caller c = Main.caller(ctx, jwt);
        if (c == null) throw ApiError.rewards(401, "unauthorized", "Sign in first");
        return c;
    }

    private void status(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        UUID id = UUID.fromString(caller.id);
        ObjectNode out = db.tx(c -> {
            boolean granted = granted(c, id);
            String status = granted ? "active" : "restricted";
            ObjectNode o = Jwt.JSON.createObjectNode();
            o.put("status", status);
            if (granted) o.putObject("promo").put("status", status);
            else o.putNull("promo");
            ObjectNode config = o.putObject("config");
            String shareUrl = Main.baseUrl(ctx) + "/share/post";
            config.put("appTitle", "Personal Money Management");
            config.put("sharePostUrl", shareUrl);
            config.put("shareUrl", shareUrl);
            ObjectNode preview = config.putObject("preview");
            preview.put("authorName", "Personal Money Management");
            preview.put("text", "Keep track of income, expenses, budgets and savings in one place.");
            preview.put("permalink", shareUrl);
            ObjectNode access = o.putObject("access");
            access.put("granted", granted);
            access.put("status", status);
            if (granted) access.put("unlockedBy", "grant");
            else access.putNull("unlockedBy");
            access.put("exempt", false);
            access.putObject("share");
            ObjectNode referrals = access.putObject("referrals");
            String code = referralCode(id);
            referrals.put("code", code);
            referrals.put("link", Main.baseUrl(ctx) + "/invite/" + code);
            int total = 0;
            int qualifying = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "select count(*), count(g.user_id) from stub.referral_claims r left join stub.promo_grants g on g.user_id = r.user_id "
                            + "where r.code = ?")) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    total = rs.getInt(1);
                    qualifying = rs.getInt(2);
                }
            }
            referrals.put("qualifying", qualifying);
            referrals.put("total", total);
            ObjectNode attachments = access.putObject("attachments");
            attachments.put("unlocked", granted);
            attachments.put("quotaBytes", granted ? QUOTA_BYTES : 0L);
            attachments.put("usedBytes", usedBytes(c, id));
            return o;
        });
        Main.json(ctx, 200, out);
    }

    /** A shared link can't be verified here, so every submission is refused with the reason. */
    private void submit(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        JsonNode body = Main.body(ctx);
        String url = body.path("facebook_url").asText("").trim();
        boolean granted = db.tx(c -> granted(c, UUID.fromString(caller.id)));
        String error = url.isEmpty() ? "Paste the link to your shared post"
                : !(url.startsWith("https://") || url.startsWith("http://")) ? "That doesn't look like a link to a post"
                : NOT_VERIFIABLE;
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("success", false);
        out.put("status", granted ? "active" : "restricted");
        out.put("error", error);
        out.putArray("errors").add(error);
        Main.json(ctx, 422, out);
    }

    private void revalidate(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        boolean granted = db.tx(c -> granted(c, UUID.fromString(caller.id)));
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("status", granted ? "active" : "restricted");
        if (granted) out.putNull("reason");
        else out.put("reason", NOT_VERIFIABLE);
        Main.json(ctx, 200, out);
    }

    private void claim(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        UUID id = UUID.fromString(caller.id);
        JsonNode body = Main.body(ctx);
        String code = body.path("code").isTextual() ? body.get("code").asText().trim().toUpperCase(Locale.ROOT) : "";
        ObjectNode out = Jwt.JSON.createObjectNode();
        if (code.isEmpty()) {
            out.put("claimed", false);
            Main.json(ctx, 200, out);
            return;
        }
        db.tx(c -> {
            if (code.equals(referralCode(id))) throw ApiError.rewards(400, "own_code", "You can't use your own invite code");
            try (PreparedStatement ps = c.prepareStatement("select 1 from auth.users where upper(substr(md5(id::text), 1, 8)) = ?")) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw ApiError.rewards(404, "invalid_code", "Invite code not found");
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "insert into stub.referral_claims(user_id, code) values (?, ?) on conflict (user_id) do nothing")) {
                ps.setObject(1, id);
                ps.setString(2, code);
                if (ps.executeUpdate() == 0) throw ApiError.rewards(409, "already_claimed", "An invite code was already claimed");
            }
            return null;
        });
        out.put("claimed", true);
        Main.json(ctx, 200, out);
    }

    /** Mints a one-time signed upload (bucket, path, token) for an image within the user's quota. */
    private void signUpload(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        UUID id = UUID.fromString(caller.id);
        JsonNode body = Main.body(ctx);
        String bucket = body.path("bucket").asText("");
        long size = body.path("size").asLong(-1);
        String contentType = body.path("contentType").asText("").toLowerCase(Locale.ROOT);
        if (!bucket.matches("[a-z0-9_-]{1,63}")) throw ApiError.rewards(400, "invalid_bucket", "Unknown bucket");
        if (!contentType.startsWith("image/")) throw ApiError.rewards(415, "unsupported_type", "Only images can be attached");
        if (size <= 0) throw ApiError.rewards(400, "invalid_size", "The file is empty");
        if (size > MAX_FILE_BYTES) throw ApiError.rewards(413, "too_large", "That file is too large");
        String path = id + "/" + UUID.randomUUID() + "." + EXTENSIONS.getOrDefault(contentType, "img");
        String token = Jwt.randomToken(32);
        db.tx(c -> {
            if (!granted(c, id)) throw ApiError.rewards(403, "attachments_locked", "Attachments unlock once your access is granted");
            if (usedBytes(c, id) + size > QUOTA_BYTES) throw ApiError.rewards(413, "quota_exceeded", "Your attachment storage is full");
            try (PreparedStatement ps = c.prepareStatement(
                    "insert into stub.upload_tokens(token, bucket, path, owner, max_size, expires_at) "
                            + "values (?, ?, ?, ?, ?, now() + interval '15 minutes')")) {
                ps.setString(1, token);
                ps.setString(2, bucket);
                ps.setString(3, path);
                ps.setObject(4, id);
                ps.setLong(5, size);
                ps.executeUpdate();
            }
            return null;
        });
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("bucket", bucket);
        out.put("path", path);
        out.put("token", token);
        Main.json(ctx, 200, out);
    }

    private void confirmUpload(Context ctx) throws Exception {
        Main.Caller caller = caller(ctx);
        UUID id = UUID.fromString(caller.id);
        JsonNode body = Main.body(ctx);
        String bucket = body.path("bucket").asText("");
        String path = body.path("path").asText("");
        db.tx(c -> {
            try (PreparedStatement ps = c.prepareStatement("select 1 from stub.objects where bucket = ? and path = ? and owner = ?")) {
                ps.setString(1, bucket);
                ps.setString(2, path);
                ps.setObject(3, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw ApiError.rewards(404, "not_found", "Upload not found");
                    return null;
                }
            }
        });
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("ok", true);
        Main.json(ctx, 200, out);
    }

    static boolean granted(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("select 1 from stub.promo_grants where user_id = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static long usedBytes(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("select coalesce(sum(size), 0) from stub.objects where owner = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** A user's invite code: the first 8 hex digits of md5(user id), upper-cased. */
    static String referralCode(UUID id) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(id.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 4; i++) s.append(String.format("%02x", d[i]));
            return s.toString().toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Backend stand-in for the Supabase project's storage service (/storage/v1), which can't be had
 * here: upload to a signed upload URL (its one-time token comes from the rewards route
 * /api/uploads/sign), create a signed URL for an object the caller owns, and read an object through
 * that signed URL. Objects are kept in stub.objects.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

/**
 * Serves three storage routes backed by database tables. The PUT, in one transaction, locks the
 * matching unused, unexpired row in stub.upload_tokens, answers 413 when the body exceeds its
 * max_size, marks the token used and upserts the bytes into stub.objects under the token's owner,
 * returning a fresh random Id. The POST signs a JWT whose url claim is bucket/path, but only for
 * an object the caller owns, and returns a relative signedURL with each path segment
 * percent-encoded. The GET verifies that token, requires its url claim to equal the requested
 * bucket/path, and returns the stored bytes with their content type.
 */
final class Storage {
    private final Db db;
    private final Jwt jwt;

    Storage(Db db, Jwt jwt) {
        this.db = db;
        this.jwt = jwt;
    }

    void routes(Javalin app) {
        app.put("/storage/v1/object/upload/sign/{bucket}/<path>", this::uploadSigned);
        app.post("/storage/v1/object/sign/{bucket}/<path>", this::sign);
        app.get("/storage/v1/object/sign/{bucket}/<path>", this::read);
    }

    /** PUT object/upload/sign/<bucket>/<path>?token=: stores the bytes if the token fits. */
    private void uploadSigned(Context ctx) throws Exception {
        String bucket = ctx.pathParam("bucket");
        String path = ctx.pathParam("path");
        String token = ctx.queryParam("token");
        byte[] bytes = ctx.bodyAsBytes();
        String contentType = ctx.contentType() == null ? "application/octet-stream" : ctx.contentType();
        String id = db.tx(c -> {
            UUID owner;
            long maxSize;
            try (PreparedStatement ps = c.prepareStatement(
                    "select owner, max_size from stub.upload_tokens where token = ? and bucket = ? and path = ? "
                            + "and not used and expires_at > now() for update")) {
                ps.setString(1, token);
                ps.setString(2, bucket);
                ps.setString(3, path);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw ApiError.storage(400, "InvalidSignature", "The upload token is invalid, used or expired");
                    owner = (UUID) rs.getObject(1);
                    maxSize = rs.getLong(2);
                }
            }
            if (bytes.length > maxSize) {
                throw ApiError.storage(413, "Payload too large", "The object exceeded the maximum allowed size");
            }
            try (PreparedStatement ps = c.prepareStatement("update stub.upload_tokens set used = true where token = ?")) {
                ps.setString(1, token);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "insert into stub.objects(bucket, path, content_type, bytes, size, owner) values (?, ?, ?, ?, ?, ?) "
                            + "on conflict (bucket, path) do update set content_type = excluded.content_type, bytes = excluded.bytes, "
                            + "size = excluded.size, owner = excluded.owner, created_at = now()")) {
                ps.setString(1, bucket);
                ps.setString(2, path);
                ps.setString(3, contentType);
                ps.setBytes(4, bytes);
                ps.setLong(5, bytes.length);
                ps.setObject(6, owner);
                ps.executeUpdate();
            }
            return UUID.randomUUID().toString();
        });
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("Key", bucket + "/" + path);
        out.put("Id", id);
        Main.json(ctx, 200, out);
    }

    /** POST object/sign/<bucket>/<path> {expiresIn}: a signed URL for an object the caller owns. */
    private void sign(Context ctx) throws Exception {
        Main.Caller caller = Main.caller(ctx, jwt);
        if (caller == null) throw ApiError.storage(400, "Unauthorized", "Invalid JWT");
        String bucket = ctx.pathParam("bucket");
        String path = ctx.pathParam("path");
        JsonNode body = Main.body(ctx);
        long expiresIn = body.path("expiresIn").asLong(3600);
        boolean found = db.tx(c -> {
            try (PreparedStatement ps = c.prepareStatement("select 1 from stub.objects where bucket = ? and path = ? and owner = ?")) {
                ps.setString(1, bucket);
                ps.setString(2, path);
                ps.setObject(3, UUID.fromString(caller.id));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
        if (!found) throw ApiError.storage(400, "not_found", "Object not found");
        ObjectNode claims = Jwt.JSON.createObjectNode();
        claims.put("url", bucket + "/" + path);
        claims.put("iat", Jwt.now());
        claims.put("exp", Jwt.now() + Math.max(1, expiresIn));
        String token = jwt.sign(claims);
        ObjectNode out = Jwt.JSON.createObjectNode();
        out.put("signedURL", "/object/sign/" + encodePath(bucket) + "/" + encodePath(path) + "?token=" + token);
        Main.json(ctx, 200, out);
    }

    /** GET object/sign/<bucket>/<path>?token=: the object's bytes when the token is valid. */
    private void read(Context ctx) throws Exception {
        String bucket = ctx.pathParam("bucket");
        String path = ctx.pathParam("path");
        JsonNode claims = jwt.verify(ctx.queryParam("token"));
        if (claims == null || !(bucket + "/" + path).equals(claims.path("url").asText())) {
            throw ApiError.storage(400, "InvalidJWT", "Invalid or expired signature");
        }
        Object[] obj = db.tx(c -> {
            try (PreparedStatement ps = c.prepareStatement("select content_type, bytes from stub.objects where bucket = ? and path = ?")) {
                ps.setString(1, bucket);
                ps.setString(2, path);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new Object[] {rs.getString(1), rs.getBytes(2)} : null;
                }
            }
        });
        if (obj == null) throw ApiError.storage(400, "not_found", "Object not found");
        ctx.status(200).contentType((String) obj[0]).result((byte[]) obj[1]);
    }

    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (String seg : path.split("/", -1)) {
            if (out.length() > 0) out.append('/');
            out.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return out.toString();
    }
}

/*
 * Backend stand-in (stands in for the app's Supabase project and rewards server): an HTTP error
 * with the JSON body to send, in the shape the caller's client library reads.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class ApiError extends RuntimeException {
    final int status;
    final ObjectNode body;

    ApiError(int status, ObjectNode body) {
        super(body.toString());
        this.status = status;
        this.body = body;
    }

    /** PostgREST-style error: {code, message, details, hint}. */
    static ApiError rest(int status, String code, String message) {
        ObjectNode b = Jwt.JSON.createObjectNode();
        b.put("code", code);
        b.put("message", message);
        b.putNull("details");
        b.putNull("hint");
        return new ApiError(status, b);
    }

    /** Auth-style error: {code, error_code, msg}. */
    static ApiError auth(int status, String errorCode, String msg) {
        ObjectNode b = Jwt.JSON.createObjectNode();
        b.put("code", status);
        b.put("error_code", errorCode);
        b.put("msg", msg);
        return new ApiError(status, b);
    }

    /** Storage-style error: {statusCode, error, message}. */
    static ApiError storage(int status, String error, String message) {
        ObjectNode b = Jwt.JSON.createObjectNode();
        b.put("statusCode", status);
        b.put("error", error);
        b.put("message", message);
        return new ApiError(status, b);
    }

    /** Rewards-server error: {error, code}. */
    static ApiError rewards(int status, String code, String error) {
        ObjectNode b = Jwt.JSON.createObjectNode();
        b.put("error", error);
        b.put("code", code);
        return new ApiError(status, b);
    }
}

/*
 * Backend stand-in for the Supabase project's REST API (/rest/v1), which can't be had here: the
 * subset of PostgREST that the app's client calls. Tables: GET with select= (columns, embedded
 * to-one and to-many relations found through foreign keys), filters (eq, gte, lt, and=(...)),
 * order=; POST insert (object or array, columns=), upsert (Prefer: resolution=merge-duplicates,
 * on_conflict=), PATCH and DELETE with filters, Prefer: return=representation. Functions:
 * POST rpc/<fn> with named arguments. Every request runs in one transaction as role
 * authenticated for the caller; table and column names are checked against the catalog and every
 * value goes in as a parameter, cast to the column's type.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

final class Rest {
    /**
     * PostgREST also reserves limit, offset, or and not as query parameters; here they are not
     * listed, so where() looks them up as column names and a request using them gets 400 PGRST204
     * unless the table has such a column.
     */
    private static final Set<String> RESERVED = Set.of("select", "order", "on_conflict", "columns");
    /**
     * PostgREST supports many more operators (neq, gt, lte, like, ilike, in, is and others); this
     * stub accepts only these three and answers any other with 400 PGRST100.
     */
    private static final Map<String, String> OPS = Map.of("eq", "=", "gte", ">=", "lt", "<");

    private final Db db;
    private final Jwt jwt;
    private volatile Catalog catalog;

    Rest(Db db, Jwt jwt) {
        this.db = db;
        this.jwt = jwt;
    }

    void routes(Javalin app) {
        // Only POST is routed for functions; PostgREST also accepts GET on rpc/<fn> with the
        // arguments in the query string, which this stub answers with 404.
        app.post("/rest/v1/rpc/{fn}", this::rpc);
        app.get("/rest/v1/{table}", this::select);
        app.post("/rest/v1/{table}", this::insert);
        app.patch("/rest/v1/{table}", this::update);
        app.delete("/rest/v1/{table}", this::delete);
    }

    // --- catalog ---

    static final class Column {
        final String name;
        final String type;

        Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    static final class Table {
        final String name;
        final Map<String, Column> columns = new LinkedHashMap<>();
        final List<String> primaryKey = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }
    }

    static final class ForeignKey {
        final String name;
        final String from;
        final List<String> fromColumns;
        final String to;
        final List<String> toColumns;

        ForeignKey(String name, String from, List<String> fromColumns, String to, List<String> toColumns) {
            this.name = name;
            this.from = from;
            this.fromColumns = fromColumns;
            this.to = to;
            this.toColumns = toColumns;
        }
    }

    static final class Catalog {
        final Map<String, Table> tables = new LinkedHashMap<>();
        final List<ForeignKey> foreignKeys = new ArrayList<>();
    }

    private Catalog catalog() throws Exception {
        Catalog c = catalog;
        if (c != null) return c;
        synchronized (this) {
            if (catalog == null) catalog = db.tx(Rest::loadCatalog);
            return catalog;
        }
    }

    private static Catalog loadCatalog(Connection c) throws SQLException {
        Catalog cat = new Catalog();
        try (PreparedStatement ps = c.prepareStatement(
                "select cl.relname, a.attname, format_type(a.atttypid, a.atttypmod) from pg_class cl "
                        + "join pg_namespace n on n.oid = cl.relnamespace join pg_attribute a on a.attrelid = cl.oid "
                        + "where n.nspname = 'public' and cl.relkind in ('r','p','v','m') and a.attnum > 0 and not a.attisdropped "
                        + "order by cl.relname, a.attnum");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Table t = cat.tables.computeIfAbsent(rs.getString(1), Table::new);
                t.columns.put(rs.getString(2), new Column(rs.getString(2), rs.getString(3)));
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "select cl.relname, a.attname from pg_index i join pg_class cl on cl.oid = i.indrelid "
                        + "join pg_namespace n on n.oid = cl.relnamespace "
                        + "join lateral unnest(i.indkey) with ordinality k(attnum, ord) on true "
                        + "join pg_attribute a on a.attrelid = cl.oid and a.attnum = k.attnum "
                        + "where n.nspname = 'public' and i.indisprimary order by cl.relname, k.ord");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Table t = cat.tables.get(rs.getString(1));
                if (t != null) t.primaryKey.add(rs.getString(2));
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "select co.conname, src.relname, dst.relname, "
                        + "array(select a.attname from unnest(co.conkey) with ordinality k(n, o) join pg_attribute a on a.attrelid = co.conrelid and a.attnum = k.n order by k.o), "
                        + "array(select a.attname from unnest(co.confkey) with ordinality k(n, o) join pg_attribute a on a.attrelid = co.confrelid and a.attnum = k.n order by k.o) "
                        + "from pg_constraint co join pg_class src on src.oid = co.conrelid join pg_class dst on dst.oid = co.confrelid "
                        + "join pg_namespace n1 on n1.oid = src.relnamespace join pg_namespace n2 on n2.oid = dst.relnamespace "
                        + "where co.contype = 'f' and n1.nspname = 'public' and n2.nspname = 'public' order by co.conname");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                cat.foreignKeys.add(new ForeignKey(rs.getString(1), rs.getString(2), strings(rs.getArray(4)),
                        rs.getString(3), strings(rs.getArray(5))));
            }
        }
        return cat;
    }

    private static List<String> strings(Array a) throws SQLException {
        List<String> out = new ArrayList<>();
        for (Object o : (Object[]) a.getArray()) out.add((String) o);
        return out;
    }

    private Table table(String name) throws Exception {
        Table t = catalog().tables.get(name);
        if (t == null) throw ApiError.rest(404, "PGRST205", "Could not find the table 'public." + name + "' in the schema cache");
        return t;
    }

    private static Column column(Table t, String name) {
        Column c = t.columns.get(name);
        if (c == null) throw ApiError.rest(400, "PGRST204", "Could not find the '" + name + "' column of '" + t.name + "' in the schema cache");
        return c;
    }

    static String q(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    // --- select= parsing ---

    static final class Item {
        boolean star;
        String column;
        String relation;
        List<Item> children;
    }

    static List<Item> parseSelect(String s) {
        List<Item> items = new ArrayList<>();
        if (s == null || s.isBlank()) {
            Item star = new Item();
            star.star = true;
            items.add(star);
            return items;
        }
        for (String part : splitTop(s)) {
            if (part.isEmpty()) continue;
            Item it = new Item();
            int paren = indexOutsideQuotes(part, '(');
            if (paren >= 0) {
                if (!part.endsWith(")")) throw ApiError.rest(400, "PGRST100", "\"failed to parse select parameter (" + s + ")\"");
                // The text before the parenthesis is used only as a table name; PostgREST
                // embedding hints such as rel!fk_name, or embedding by foreign key column, are not
                // parsed here and fail the table lookup with 404 PGRST205.
                it.relation = unquote(part.substring(0, paren));
                it.children = parseSelect(part.substring(paren + 1, part.length() - 1));
            } else if (part.equals("*")) {
                it.star = true;
            } else {
                // Renaming (alias:column) and casts (column::text), which PostgREST allows in
                // select=, are not split out here, so such an item is looked up whole as a column
                // name and gives 400 PGRST204.
                it.column = unquote(part);
            }
            items.add(it);
        }
        return items;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"') quoted = !quoted;
            if (!quoted) {
                if (ch == '(') depth++;
                if (ch == ')') depth--;
                if (ch == ',' && depth == 0) {
                    out.add(cur.toString().trim());
                    cur.setLength(0);
                    continue;
                }
            }
            cur.append(ch);
        }
        out.add(cur.toString().trim());
        return out;
    }

    private static int indexOutsideQuotes(String s, char target) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (!quoted && ch == target) return i;
        }
        return -1;
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        return s;
    }

    /** Builds the select list for table t under alias a, embedding relations as JSON sub-selects. */
    private String projection(Table t, String a, List<Item> items, int[] counter) throws Exception {
        List<String> parts = new ArrayList<>();
        for (Item it : items) {
            if (it.star) {
                parts.add(a + ".*");
            } else if (it.relation == null) {
                parts.add(a + "." + q(column(t, it.column).name));
            } else {
                Table child = table(it.relation);
                ForeignKey fk = relationship(t, child);
                String ca = "_t" + (++counter[0]);
                String ea = "_e" + counter[0];
                boolean toOne = fk.from.equals(t.name) && fk.to.equals(child.name);
                StringBuilder join = new StringBuilder();
                for (int i = 0; i < fk.fromColumns.size(); i++) {
                    if (i > 0) join.append(" and ");
                    if (toOne) join.append(ca).append('.').append(q(fk.toColumns.get(i))).append(" = ").append(a).append('.').append(q(fk.fromColumns.get(i)));
                    else join.append(ca).append('.').append(q(fk.fromColumns.get(i))).append(" = ").append(a).append('.').append(q(fk.toColumns.get(i)));
                }
                String inner = "select " + projection(child, ca, it.children, counter)
                        + " from public." + q(child.name) + " " + ca + " where " + join;
                if (toOne) {
                    parts.add("(select row_to_json(" + ea + ") from (" + inner + " limit 1) " + ea + ") as " + q(it.relation));
                } else {
                    parts.add("(select coalesce(json_agg(" + ea + "), '[]'::json) from (" + inner + ") " + ea + ") as " + q(it.relation));
                }
            }
        }
        return parts.isEmpty() ? a + ".*" : String.join(", ", parts);
    }

    /** The foreign key joining parent and child: parent -> child is to-one, child -> parent to-many. */
    private ForeignKey relationship(Table parent, Table child) throws Exception {
        List<ForeignKey> candidates = new ArrayList<>();
        for (ForeignKey fk : catalog().foreignKeys) {
            if ((fk.from.equals(parent.name) && fk.to.equals(child.name)) || (fk.from.equals(child.name) && fk.to.equals(parent.name))) {
                candidates.add(fk);
            }
        }
        if (candidates.isEmpty()) {
            throw ApiError.rest(400, "PGRST200", "Could not find a relationship between '" + parent.name + "' and '" + child.name + "' in the schema cache");
        }
        // With several foreign keys between the two tables this takes the first by constraint
        // name, where PostgREST refuses the ambiguous embed with 300 PGRST201. Only direct foreign
        // keys are found, so many-to-many embedding through a junction table, which PostgREST
        // supports, gives 400 PGRST200 here.
        return candidates.get(0);
    }

    private static String orderBy(Table t, String a, String order) {
        List<String> terms = new ArrayList<>();
        for (String term : order.split(",")) {
            if (term.isBlank()) continue;
            String[] p = term.split("\\.");
            Column c = column(t, unquote(p[0]));
            StringBuilder s = new StringBuilder(a + "." + q(c.name));
            for (int i = 1; i < p.length; i++) {
                switch (p[i]) {
                    case "asc" -> s.append(" asc");
                    case "desc" -> s.append(" desc");
                    case "nullslast" -> s.append(" nulls last");
                    // PostgREST also accepts nullsfirst; this stub rejects it with 400 PGRST100.
                    default -> throw ApiError.rest(400, "PGRST100", "\"failed to parse order (" + order + ")\"");
                }
            }
            terms.add(s.toString());
        }
        return terms.isEmpty() ? "" : " order by " + String.join(", ", terms);
    }

    // --- filters ---

    private static String where(Table t, String a, Context ctx, List<Object> params) {
        List<String> conds = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : ctx.queryParamMap().entrySet()) {
            String key = e.getKey();
            if (RESERVED.contains(key)) continue;
            // Only and= is handled as a logic tree; PostgREST's or= and not. modifiers are not, so
            // or= falls through to the column lookup below and fails there.
            if (key.equals("and")) {
                // and=(col.op.value,...): every listed filter must hold.
                for (String value : e.getValue()) {
                    if (!value.startsWith("(") || !value.endsWith(")")) throw ApiError.rest(400, "PGRST100", "\"failed to parse logic tree (" + value + ")\"");
                    for (String part : splitTop(value.substring(1, value.length() - 1))) {
                        int dot = part.indexOf('.');
                        if (dot < 0) throw ApiError.rest(400, "PGRST100", "\"failed to parse logic tree (" + value + ")\"");
                        Column c = column(t, part.substring(0, dot));
                        conds.add(condition(a + "." + q(c.name), c.type, part.substring(dot + 1), params));
                    }
                }
                continue;
            }
            Column c = column(t, key);
            for (String value : e.getValue()) conds.add(condition(a + "." + q(c.name), c.type, value, params));
        }
        return conds.isEmpty() ? "" : " where " + String.join(" and ", conds);
    }

    private static String condition(String col, String type, String value, List<Object> params) {
        int dot = value.indexOf('.');
        if (dot < 0) throw ApiError.rest(400, "PGRST100", "\"failed to parse filter (" + value + ")\"");
        String op = value.substring(0, dot);
        String arg = value.substring(dot + 1);
        if (!OPS.containsKey(op)) throw ApiError.rest(400, "PGRST100", "The stand-in does not support the operator '" + op + "'");
        params.add(arg);
        return col + " " + OPS.get(op) + " cast(? as " + type + ")";
    }

    // --- handlers ---

    private void select(Context ctx) throws Exception {
        checkProfile(ctx);
        Table t = table(ctx.pathParam("table"));
        List<Object> params = new ArrayList<>();
        String proj = projection(t, "_t0", parseSelect(ctx.queryParam("select")), new int[] {0});
        String order = ctx.queryParam("order");
        // The Range header and Prefer: count= are not read, so every matching row is returned and
        // the total is never counted, unlike PostgREST, which honours both.
        String sql = "select coalesce(json_agg(_r), '[]'::json)::text from (select " + proj + " from public." + q(t.name) + " _t0"
                + where(t, "_t0", ctx, params) + (order == null ? "" : orderBy(t, "_t0", order)) + ") _r";
        String result = run(ctx, sql, params);
        respondRows(ctx, 200, result);
    }

    private void insert(Context ctx) throws Exception {
        checkProfile(ctx);
        Table t = table(ctx.pathParam("table"));
        JsonNode body = Main.body(ctx);
        ArrayNode rows;
        if (body.isArray()) {
            rows = (ArrayNode) body;
        } else if (body.isObject()) {
            rows = Jwt.JSON.createArrayNode();
            rows.add(body);
        } else {
            throw ApiError.rest(400, "PGRST102", "Empty or invalid json");
        }
        Set<String> cols = new LinkedHashSet<>();
        String columnsParam = ctx.queryParam("columns");
        if (columnsParam != null) {
            for (String c : columnsParam.split(",")) if (!c.isBlank()) cols.add(unquote(c));
        } else {
            // Missing keys are unioned across rows and filled with null by
            // json_populate_recordset; PostgREST instead refuses a bulk insert whose objects have
            // different keys (without columns=) with 400 PGRST102.
            for (JsonNode r : rows) {
                if (!r.isObject()) throw ApiError.rest(400, "PGRST102", "All object keys must match");
                r.fieldNames().forEachRemaining(cols::add);
            }
        }
        List<String> qcols = new ArrayList<>();
        for (String c : cols) qcols.add(q(column(t, c).name));
        String prefer = String.valueOf(ctx.header("Prefer"));
        boolean representation = prefer.contains("return=representation");
        boolean merge = prefer.contains("resolution=merge-duplicates");
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("insert into public." + q(t.name) + " as _t0 ");
        if (qcols.isEmpty()) {
            sql.append("default values");
        } else {
            String list = String.join(", ", qcols);
            sql.append("(").append(list).append(") select ").append(list)
                    .append(" from json_populate_recordset(null::public.").append(q(t.name)).append(", cast(? as json))");
            params.add(rows.toString());
        }
        if (merge) {
            List<String> target = new ArrayList<>();
            String onConflict = ctx.queryParam("on_conflict");
            if (onConflict != null) {
                for (String c : onConflict.split(",")) if (!c.isBlank()) target.add(q(column(t, unquote(c)).name));
            } else {
                for (String c : t.primaryKey) target.add(q(c));
            }
            if (target.isEmpty()) throw ApiError.rest(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification");
            sql.append(" on conflict (").append(String.join(", ", target)).append(")");
            List<String> sets = new ArrayList<>();
            for (String c : qcols) sets.add(c + " = excluded." + c);
            if (sets.isEmpty()) sql.append(" do nothing");
            else sql.append(" do update set ").append(String.join(", ", sets));
        }
        write(ctx, t, sql.toString(), params, representation, 201);
    }

    private void update(Context ctx) throws Exception {
        checkProfile(ctx);
        Table t = table(ctx.pathParam("table"));
        JsonNode body = Main.body(ctx);
        if (!body.isObject()) throw ApiError.rest(400, "PGRST102", "Empty or invalid json");
        List<String> sets = new ArrayList<>();
        Iterator<String> names = body.fieldNames();
        while (names.hasNext()) {
            String c = q(column(t, names.next()).name);
            sets.add(c + " = _b." + c);
        }
        boolean representation = String.valueOf(ctx.header("Prefer")).contains("return=representation");
        if (sets.isEmpty()) {
            if (representation) respondRows(ctx, 200, "[]");
            else ctx.status(204);
            return;
        }
        List<Object> params = new ArrayList<>();
        params.add(body.toString());
        String sql = "update public." + q(t.name) + " _t0 set " + String.join(", ", sets)
                + " from json_populate_record(null::public." + q(t.name) + ", cast(? as json)) _b" + where(t, "_t0", ctx, params);
        write(ctx, t, sql, params, representation, 200);
    }

    private void delete(Context ctx) throws Exception {
        checkProfile(ctx);
        Table t = table(ctx.pathParam("table"));
        List<Object> params = new ArrayList<>();
        String sql = "delete from public." + q(t.name) + " _t0" + where(t, "_t0", ctx, params);
        write(ctx, t, sql, params, String.valueOf(ctx.header("Prefer")).contains("return=representation"), 200);
    }

    /** Runs a write; with return=representation its rows come back shaped by select=. */
    private void write(Context ctx, Table t, String sql, List<Object> params, boolean representation, int okStatus) throws Exception {
        if (!representation) {
            run(ctx, sql, params);
            ctx.status(okStatus == 201 ? 201 : 204);
            return;
        }
        String proj = projection(t, "_t0", parseSelect(ctx.queryParam("select")), new int[] {0});
        String full = "with _w as (" + sql + " returning _t0.*) select coalesce(json_agg(_r), '[]'::json)::text from (select "
                + proj + " from _w _t0) _r";
        respondRows(ctx, okStatus, run(ctx, full, params));
    }

    private void respondRows(Context ctx, int status, String rows) throws Exception {
        int n = Jwt.JSON.readTree(rows).size();
        ctx.header("Content-Range", n == 0 ? "*/*" : "0-" + (n - 1) + "/*");
        ctx.status(status).contentType("application/json; charset=utf-8").result(rows);
    }

    private static void checkProfile(Context ctx) {
        String profile = ctx.header("Accept-Profile");
        if (profile == null) profile = ctx.header("Content-Profile");
        if (profile != null && !profile.isBlank() && !profile.equals("public")) {
            throw ApiError.rest(406, "PGRST106", "The schema must be one of the following: public");
        }
    }

    /** Runs one statement as the caller; returns the first column of the first row (or null). */
    private String run(Context ctx, String sql, List<Object> params) throws Exception {
        Main.Caller caller = Main.caller(ctx, jwt);
        try {
            return db.asUser(caller == null ? null : caller.id, caller == null ? null : caller.email, c -> {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
                    boolean hasRows = ps.execute();
                    if (!hasRows) return null;
                    try (ResultSet rs = ps.getResultSet()) {
                        return rs.next() ? rs.getString(1) : null;
                    }
                }
            });
        } catch (SQLException e) {
            throw pgError(e);
        }
    }

    /** PostgreSQL's error as PostgREST reports it: {code, message, details, hint} with its status. */
    static ApiError pgError(SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        String message = e.getMessage();
        String detail = null;
        String hint = null;
        if (e instanceof PSQLException pe && pe.getServerErrorMessage() != null) {
            ServerErrorMessage m = pe.getServerErrorMessage();
            message = m.getMessage();
            detail = m.getDetail();
            hint = m.getHint();
        }
        int status;
        if (state.equals("23505") || state.equals("23503")) status = 409;
        else if (state.equals("42501")) status = 403;
        else if (state.equals("42883") || state.equals("42P01")) status = 404;
        else if (state.equals("25006")) status = 405;
        else if (state.startsWith("08") || state.startsWith("53") || state.startsWith("57") || state.startsWith("58") || state.startsWith("XX")) status = 500;
        else status = 400;
        ApiError err = ApiError.rest(status, state, message);
        if (detail != null) err.body.put("details", detail);
        if (hint != null) err.body.put("hint", hint);
        return err;
    }

    // --- rpc ---

    private void rpc(Context ctx) throws Exception {
        String fn = ctx.pathParam("fn");
        JsonNode body = Main.body(ctx);
        if (!body.isObject()) throw ApiError.rest(400, "PGRST102", "Empty or invalid json");
        Set<String> given = new LinkedHashSet<>();
        body.fieldNames().forEachRemaining(given::add);

        // Pick the overload whose named inputs take exactly the given arguments.
        List<String> argNames = null;
        List<String> argTypes = null;
        String returnKind = null;
        List<Object[]> overloads = db.tx(c -> {
            List<Object[]> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "select t.typname, p.proargnames, p.proargmodes::text[], "
                            + "array(select format_type(x, null) from unnest(p.proargtypes) with ordinality u(x, o) order by o), "
                            + "p.pronargs, p.pronargdefaults from pg_proc p join pg_namespace n on n.oid = p.pronamespace "
                            + "join pg_type t on t.oid = p.prorettype where n.nspname = 'public' and p.proname = ?")) {
                ps.setString(1, fn);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String[] names = rs.getArray(2) == null ? new String[0] : (String[]) rs.getArray(2).getArray();
                        String[] modes = rs.getArray(3) == null ? null : (String[]) rs.getArray(3).getArray();
                        String[] types = (String[]) rs.getArray(4).getArray();
                        List<String> inNames = new ArrayList<>();
                        for (int i = 0; i < names.length; i++) {
                            String mode = modes == null ? "i" : modes[i];
                            if (mode.equals("i") || mode.equals("b") || mode.equals("v")) inNames.add(names[i]);
                        }
                        out.add(new Object[] {rs.getString(1), inNames, List.of(types), rs.getInt(5), rs.getInt(6)});
                    }
                }
            }
            return out;
        });
        if (overloads.isEmpty()) {
            throw ApiError.rest(404, "PGRST202", "Could not find the function public." + fn + " in the schema cache");
        }
        for (Object[] o : overloads) {
            @SuppressWarnings("unchecked") List<String> names = (List<String>) o[1];
            @SuppressWarnings("unchecked") List<String> types = (List<String>) o[2];
            int required = (Integer) o[3] - (Integer) o[4];
            if (names.size() != types.size()) continue;
            if (!names.containsAll(given)) continue;
            boolean ok = true;
            for (int i = 0; i < required; i++) if (!given.contains(names.get(i))) ok = false;
            if (!ok) continue;
            argNames = names;
            argTypes = types;
            returnKind = "void".equals(o[0]) ? "void" : "one";
            break;
        }
        if (argNames == null) {
            throw ApiError.rest(404, "PGRST202", "Could not find the function public." + fn + "(" + String.join(", ", given)
                    + ") in the schema cache");
        }
        List<Object> params = new ArrayList<>();
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argNames.size(); i++) {
            String name = argNames.get(i);
            if (!given.contains(name)) continue;
            String type = argTypes.get(i);
            JsonNode v = body.get(name);
            if (v == null || v.isNull()) {
                params.add(null);
                args.add(q(name) + " => cast(? as " + type + ")");
            } else if (type.equals("json") || type.equals("jsonb")) {
                params.add(v.toString());
                args.add(q(name) + " => cast(? as " + type + ")");
            } else if (v.isArray() && type.endsWith("[]")) {
                params.add(v.toString());
                args.add(q(name) + " => cast(array(select json_array_elements_text(cast(? as json))) as " + type + ")");
            } else {
                params.add(v.isValueNode() ? v.asText() : v.toString());
                args.add(q(name) + " => cast(? as " + type + ")");
            }
        }
        String call = "public." + q(fn) + "(" + String.join(", ", args) + ")";
        // For a set-returning function run() keeps only the first row, so the response is one JSON
        // object (or null when there are no rows), whereas PostgREST returns a JSON array of all
        // rows.
        String sql = returnKind.equals("void") ? "select " + call : "select to_json(_r)::text from " + call + " _r";
        String result = run(ctx, sql, params);
        if (returnKind.equals("void")) {
            ctx.status(204);
        } else {
            ctx.status(200).contentType("application/json; charset=utf-8").result(result == null ? "null" : result);
        }
    }
}

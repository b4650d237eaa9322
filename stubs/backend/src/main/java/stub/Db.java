/*
 * Backend stand-in (part of the program that stands in for the app's Supabase project and its
 * rewards server, neither of which can be had on this machine): the PostgreSQL side. On start it
 * recreates database `moneymanager`, loads supabase/schema.sql as superuser postgres, adds the
 * stand-in's own schema `stub`, and hands out connections. Each app request runs in one
 * transaction as role `authenticated` with request.jwt.claim.sub set to the caller.
 */
package stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

final class Db {
    static final String DB_NAME = "moneymanager";

    final String host;
    final int port;
    final String user;
    final String password;
    private final BlockingQueue<Connection> pool = new ArrayBlockingQueue<>(16);

    Db(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    String url(String db) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + db;
    }

    Connection open(String db) throws SQLException {
        return DriverManager.getConnection(url(db), user, password);
    }

    /** Drops and creates the database, loads the app's schema, then the stand-in's own schema. */
    void recreate(Path schemaFile) throws Exception {
        try (Connection c = open("postgres"); Statement st = c.createStatement()) {
            st.execute("drop database if exists " + DB_NAME + " with (force)");
            st.execute("create database " + DB_NAME);
        }
        try (Connection c = open(DB_NAME); Statement st = c.createStatement()) {
            if (schemaFile != null && Files.exists(schemaFile)) {
                st.execute(Files.readString(schemaFile));
            } else {
                System.err.println("[stub] schema file not found: " + schemaFile + " (starting without the app schema)");
            }
            st.execute(STUB_SCHEMA);
            // Every table of the app gets the change trigger that feeds realtime.
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery(
                    "select c.relname from pg_class c join pg_namespace n on n.oid = c.relnamespace "
                            + "where n.nspname = 'public' and c.relkind in ('r','p') order by 1")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String t : tables) {
                try (PreparedStatement ps = c.prepareStatement(
                        "select format('create trigger stub_capture_change after insert or update or delete on public.%I "
                                + "for each row execute function stub.capture_change()', ?::text)")) {
                    ps.setString(1, t);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        st.execute(rs.getString(1));
                    }
                }
            }
        }
    }

    /** A pooled connection to the app database; give it back with release. */
    Connection take() throws SQLException {
        Connection c = pool.poll();
        if (c != null) {
            try {
                if (c.isValid(2)) return c;
            } catch (SQLException ignored) {
            }
            closeQuietly(c);
        }
        c = open(DB_NAME);
        c.setAutoCommit(false);
        return c;
    }

    void release(Connection c) {
        try {
            if (!c.getAutoCommit()) c.rollback();
        } catch (SQLException e) {
            closeQuietly(c);
            return;
        }
        if (!pool.offer(c)) closeQuietly(c);
    }

    static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException ignored) {
        }
    }

    interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs work in one transaction as the superuser (the stand-in's own bookkeeping). */
    <T> T tx(Work<T> work) throws Exception {
        Connection c = take();
        try {
            T result = work.run(c);
            c.commit();
            return result;
        } catch (Exception e) {
            try {
                c.rollback();
            } catch (SQLException ignored) {
            }
            throw e;
        } finally {
            release(c);
        }
    }

    /**
     * Runs work in one transaction as role authenticated with request.jwt.claim.sub set to the
     * caller (empty when nobody is signed in), the way the app's row policies expect.
     */
    <T> T asUser(String userId, String email, Work<T> work) throws Exception {
        return tx(c -> {
            try (Statement st = c.createStatement()) {
                st.execute("set local role authenticated");
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "select set_config('request.jwt.claim.sub', ?, true), set_config('request.jwt.claim.role', 'authenticated', true), "
                            + "set_config('request.jwt.claims', json_build_object('sub', ?::text, 'role', 'authenticated', 'email', ?::text)::text, true)")) {
                ps.setString(1, userId == null ? "" : userId);
                ps.setString(2, userId);
                ps.setString(3, email);
                ps.execute();
            }
            return work.run(c);
        });
    }

    /** The stand-in's own tables, kept apart from the app's schema. */
    static final String STUB_SCHEMA = """
            create schema if not exists stub;
            -- Users whom test code has granted promo access (the only way past the gate here).
            create table stub.promo_grants (
              user_id uuid primary key,
              created_at timestamptz not null default now()
            );
            -- Invite codes that users claimed after sign-up.
            create table stub.referral_claims (
              user_id uuid primary key,
              code text not null,
              claimed_at timestamptz not null default now()
            );
            -- Objects uploaded to storage through a signed upload URL.
            create table stub.objects (
              bucket text not null,
              path text not null,
              content_type text not null,
              bytes bytea not null,
              size bigint not null,
              owner uuid,
              created_at timestamptz not null default now(),
              primary key (bucket, path)
            );
            -- One-time upload tokens minted by /api/uploads/sign.
            create table stub.upload_tokens (
              token text primary key,
              bucket text not null,
              path text not null,
              owner uuid not null,
              max_size bigint not null,
              used boolean not null default false,
              expires_at timestamptz not null
            );
            create table stub.refresh_tokens (
              token text primary key,
              user_id uuid not null,
              revoked boolean not null default false,
              created_at timestamptz not null default now()
            );
            -- Row changes waiting to go out as realtime postgres_changes events.
            create table stub.changes (
              id bigserial primary key,
              schema_name text not null,
              table_name text not null,
              op text not null,
              record jsonb,
              old_record jsonb,
              at timestamptz not null default clock_timestamp()
            );
            create function stub.capture_change() returns trigger
            language plpgsql security definer set search_path = pg_catalog as $$
            begin
              insert into stub.changes(schema_name, table_name, op, record, old_record)
              values (tg_table_schema, tg_table_name, tg_op,
                      case when tg_op <> 'DELETE' then to_jsonb(new) end,
                      case when tg_op <> 'INSERT' then to_jsonb(old) end);
              perform pg_notify('stub_changes', '');
              return null;
            end $$;
            """;
}

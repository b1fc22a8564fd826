/*
 * Stand-in for the handle server's SQL handle storage: a small working replacement, written from
 * its callers in this project. Handle values live in table HANDLES, homed naming authorities in
 * table NAS (see sql/handles-*.sql).
 */
package net.handle.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.Util;
import net.handle.util.StreamTable;

/**
 * Keeps each handle value as one row of table HANDLES, keyed by the raw handle bytes, over a
 * single JDBC connection that init opens and that must exist before any other call. updateValue
 * deletes all rows and then reinserts them without a database transaction. getRawHandleValues
 * returns null for an unknown handle but an empty array when a handle exists and the filter
 * matches none of its values.
 */
public class SQLHandleStorage {
    private Connection conn;

    public void init(StreamTable config) throws Exception {
        Class.forName(config.getStr("sql_driver"));
        conn = DriverManager.getConnection(config.getStr("sql_url"), config.getStr("sql_login"),
                config.getStr("sql_passwd"));
    }

    public boolean haveNA(byte[] naHandle) throws HandleException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NA FROM NAS WHERE NA = ?")) {
            ps.setString(1, Util.decodeString(naHandle));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new HandleException(HandleException.INTERNAL_ERROR, e);
        }
    }

    /** Encoded values of the handle, filtered by indexes and types when given; null if none exist. */
    public byte[][] getRawHandleValues(byte[] handle, int[] indexList, byte[][] typeList) throws HandleException {
        List<byte[]> out = new ArrayList<byte[]>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT IDX, TYPE, DATA, TTL_TYPE, TTL, TIMESTAMP,"
                + " ADMIN_READ, ADMIN_WRITE, PUB_READ, PUB_WRITE FROM HANDLES WHERE HANDLE = ? ORDER BY IDX")) {
            ps.setBytes(1, handle);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // This stub passes null as the value references and writes an empty string to
                    // REFS on insert, so references stored with a value come back empty.
                    HandleValue v = new HandleValue(rs.getInt(1), rs.getBytes(2), rs.getBytes(3),
                            (byte) rs.getInt(4), rs.getInt(5), (int) rs.getLong(6), null,
                            rs.getBoolean(7), rs.getBoolean(8), rs.getBoolean(9), rs.getBoolean(10));
                    if (selected(v, indexList, typeList)) out.add(Encoder.encodeHandleValue(v));
                }
            }
            return out.isEmpty() && !exists(handle) ? null : out.toArray(new byte[0][]);
        } catch (SQLException e) {
            throw new HandleException(HandleException.INTERNAL_ERROR, e);
        }
    }

    private static boolean selected(HandleValue v, int[] indexList, byte[][] typeList) {
        boolean none = (indexList == null || indexList.length == 0) && (typeList == null || typeList.length == 0);
        if (none) return true;
        if (indexList != null) for (int i : indexList) if (i == v.getIndex()) return true;
        if (typeList != null) for (byte[] t : typeList) if (Util.equalsCI(t, v.getType())) return true;
        return false;
    }

    private boolean exists(byte[] handle) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM HANDLES WHERE HANDLE = ?")) {
            ps.setBytes(1, handle);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public void createHandle(byte[] handle, HandleValue[] values) throws HandleException {
        try {
            if (exists(handle)) throw new HandleException(HandleException.HANDLE_ALREADY_EXISTS, Util.decodeString(handle));
            insert(handle, values);
        } catch (SQLException e) {
            throw new HandleException(HandleException.INTERNAL_ERROR, e);
        }
    }

    /** Replaces the values of an existing handle by the given set. */
    public void updateValue(byte[] handle, HandleValue[] values) throws HandleException {
        try {
            if (!exists(handle)) throw new HandleException(HandleException.HANDLE_DOES_NOT_EXIST, Util.decodeString(handle));
            delete(handle);
            insert(handle, values);
        } catch (SQLException e) {
            throw new HandleException(HandleException.INTERNAL_ERROR, e);
        }
    }

    public boolean deleteHandle(byte[] handle) throws HandleException {
        try {
            return delete(handle) > 0;
        } catch (SQLException e) {
            throw new HandleException(HandleException.INTERNAL_ERROR, e);
        }
    }

    private int delete(byte[] handle) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM HANDLES WHERE HANDLE = ?")) {
            ps.setBytes(1, handle);
            return ps.executeUpdate();
        }
    }

    private void insert(byte[] handle, HandleValue[] values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO HANDLES (HANDLE, IDX, TYPE, DATA, TTL_TYPE,"
                + " TTL, TIMESTAMP, REFS, ADMIN_READ, ADMIN_WRITE, PUB_READ, PUB_WRITE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            for (HandleValue v : values) {
                ps.setBytes(1, handle);
                ps.setInt(2, v.getIndex());
                ps.setBytes(3, v.getType());
                ps.setBytes(4, v.getData());
                ps.setInt(5, v.getTTLType());
                ps.setInt(6, v.getTTL());
                ps.setLong(7, v.getTimestamp());
                ps.setString(8, "");
                ps.setBoolean(9, v.getAdminCanRead());
                ps.setBoolean(10, v.getAdminCanWrite());
                ps.setBoolean(11, v.getAnyoneCanRead());
                ps.setBoolean(12, v.getAnyoneCanWrite());
                ps.executeUpdate();
            }
        }
    }

    public void shutdown() {
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
        }
        conn = null;
    }
}

package nl.zendatix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * One JDBC connection. db is a JDBC URL; a plain name is taken as a PostgreSQL database on the
 * default local server.
 */
public class DBConnection {
    private static Logger logger = Logger.getLogger(DBConnection.class.getName());
    /** 1 PostgreSQL, 2 HSQLDB */
    public int dbType = 0;
    /** The word placed between CREATE and TABLE */
    public String tableType = "";
    private Connection connection = null;

    public DBConnection(String db, String user, String passwd, String caller) {
        String url = db.startsWith("jdbc:") ? db : "jdbc:postgresql:" + db;
        if (url.startsWith("jdbc:hsqldb:")) {
            dbType = 2;
            tableType = "CACHED";
            if (user == null) user = "SA";
        } else if (url.startsWith("jdbc:postgresql:")) {
            dbType = 1;
        }
        try {
            connection = DriverManager.getConnection(url, user, passwd == null ? "" : passwd);
        } catch (SQLException sqle) {
            logger.error(caller + ": cannot connect to " + url + ": " + sqle);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean getStatus() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException sqle) {
            return false;
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException sqle) {
            logger.warn("close: " + sqle);
        }
        connection = null;
    }
}

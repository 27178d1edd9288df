/*
 * Stand-in for the host platform's kd.bos.db.DB: runs each call through JDBC on PostgreSQL, with
 * the parameters bound in order. A call made while a TXHandle of this thread is open uses that
 * transaction's connection for its route; any other call has a connection of its own that commits
 * at once. A route's url, user and password come from the system properties db.<route>.url,
 * db.<route>.user and db.<route>.password, else db.url, db.user and db.password, else the database
 * dhc of user dhc on this machine.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;

public class DB {
    private static final Driver DRIVER = new org.postgresql.Driver();

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<Row> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        values.put(metaData.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(rows);
            }
        });
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        try {
            TXHandle handle = TXHandle.current();
            if (handle == null) {
                try (Connection connection = connect(route.routeKey)) {
                    return work.run(connection);
                }
            }
            Connection connection = handle.connections().get(route.routeKey);
            if (connection == null) {
                connection = connect(route.routeKey);
                connection.setAutoCommit(false);
                handle.connections().put(route.routeKey, connection);
            }
            return work.run(connection);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Connection connect(String route) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", setting(route, "user", "dhc"));
        properties.setProperty("password", setting(route, "password", "dhc"));
        return DRIVER.connect(setting(route, "url", "jdbc:postgresql://localhost:5432/dhc"), properties);
    }

    private static String setting(String route, String name, String defaultValue) {
        return System.getProperty("db." + route + "." + name, System.getProperty("db." + name, defaultValue));
    }
}

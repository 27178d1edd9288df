package kd.fi.dhc.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Runs each test on empty tables of the database that stubs/start-db.sh prepared.
 */
abstract class UpgradeServiceTestBase {
    static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void emptyTables() {
        for (DBRoute route : new DBRoute[] {FI, DBRoute.meta}) {
            List<String> tables = new ArrayList<>();
            try (DataSet dataSet = DB.queryDataSet("test", route, "select tablename from pg_tables where schemaname = 'public'")) {
                for (Row row : dataSet) {
                    tables.add(row.getString("tablename"));
                }
            }
            DB.execute(route, "truncate table " + String.join(",", tables), new Object[0]);
        }
    }

    /** Creates the plug-in by its class name and calls it, as the upgrade framework does. */
    static UpgradeResult upgrade(String service) throws Exception {
        IUpgradeService plugIn = (IUpgradeService) Class.forName("kd.fi.dhc.upgradeservice." + service)
                .getDeclaredConstructor().newInstance();
        return plugIn.beforeExecuteSqlWithResult("1.0", "1", "fi", "upgrade.sql");
    }

    /** Calls the plug-in between the statements change and undo, and checks it reports failure with the message. */
    static void assertFailureReported(String service, String change, String undo, String message) throws Exception {
        DB.execute(FI, change, new Object[0]);
        try {
            UpgradeResult result = upgrade(service);

            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains(message), result.getErrorInfo());
        } finally {
            DB.execute(FI, undo, new Object[0]);
        }
    }

    /** Calls the plug-in while the database rejects every new or changed row of the table. */
    static void assertRejectedWritesReported(String service, String table) throws Exception {
        assertFailureReported(service, "alter table " + table + " add constraint rejected check (false) not valid",
                "alter table " + table + " drop constraint rejected", "violates check constraint \"rejected\"");
    }

    static Object[] row(Object... values) {
        return values;
    }

    static void insert(String sql, Object[]... rows) {
        DB.executeBatch(FI, sql, Arrays.asList(rows));
    }

    /** The listed columns of each row read, joined by commas; a column is named by its label. */
    static List<String> rows(String columns, String from, Object... params) {
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", FI, "select " + columns + " " + from, params)) {
            for (Row row : dataSet) {
                StringJoiner line = new StringJoiner(",");
                for (String column : columns.split(",")) {
                    line.add(String.valueOf(row.getString(column.trim().replaceAll("^.* as |^.*\\.", ""))));
                }
                rows.add(line.toString());
            }
        }
        return rows;
    }
}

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

    /** Calls the plug-in while the database rejects every new or changed row of the table, and checks the failure is reported. */
    static void assertRejectedWritesReported(String service, String table) throws Exception {
        DB.execute(FI, "alter table " + table + " add constraint rejected check (false) not valid", new Object[0]);
        try {
            UpgradeResult result = upgrade(service);

            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains("violates check constraint \"rejected\""), result.getErrorInfo());
        } finally {
            DB.execute(FI, "alter table " + table + " drop constraint rejected", new Object[0]);
        }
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

/*
 * Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: ids drawn from the
 * sequence t_bos_idgen on the meta route, so they never repeat across calls, runs and processes.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        String sql = "select nextval('t_bos_idgen') as id from generate_series(1, ?)";
        try (DataSet dataSet = DB.queryDataSet(DBServiceHelper.class.getName(), DBRoute.meta, sql, new Object[] {count})) {
            int i = 0;
            for (Row row : dataSet) {
                ids[i++] = row.getLong("id");
            }
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = genLongIds(tableName, count);
        String[] stringIds = new String[count];
        for (int i = 0; i < count; i++) {
            stringIds[i] = String.valueOf(ids[i]);
        }
        return stringIds;
    }

    public static String genStringId() {
        return genStringIds(null, 1)[0];
    }
}

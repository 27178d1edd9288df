/*
 * Tests that the link plug-ins fill empty link columns in several tables from t_dhc_billaccessed.
 * The accessed-bill plug-in fills its own entity id from the meta route. putLinks builds one fixed
 * data set for each CSV row, so a single expected table covers every link plug-in. An SQL NULL
 * link and a 0 link both count as empty.
 */
package kd.fi.dhc.upgradeservice;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Empty link columns filled from t_dhc_billaccessed.
 */
class LinkColumnUpgradeServiceTest extends UpgradeServiceTestBase {
    /** Each plug-in matches its code column on the t_dhc_billaccessed column named in matchedColumn. */
    private static final String LINK_SERVICES = "DhcBillClassificationSupportLayoutUpdateServiceImpl, t_dhc_billidentry, fentryid, fbill, faccessedbill\n"
            + "DhcBillDataInitRecordSupportLayoutUpdateServiceImpl, t_dhc_datainitrecord, fid, fbillid, faccessedbillnew\n"
            + "DhcBillDataInitSupportLayoutUpdateServiceImpl, t_dhc_billdatainit, fid, fbillid, faccessedbillnew\n"
            + "DhcExceptionRecordSupportLayoutUpdateServiceImpl, t_dhc_exceptionrecord, fid, fbilltype, faccessedbill\n"
            + "DhcMyBillListSupportLayoutUpdateServiceImpl, t_dhc_mybilllist, fid, fbillnew, faccessedbillnew";

    @Test
    void billAccessedGetsEntityIdOfItsBusinessObjectFromMeta() throws Exception {
        putBillAccessed();

        assertTrue(upgrade("DhcBillAccessedSupportLayoutUpdateServiceImpl").isSuccess());

        // Row 2's blank value is filled, row 3 stays null because bos_none has no meta row, and
        // row 4 keeps kept although bos_a has ENT_A.
        assertEquals(asList("1,ENT_A", "2,ENT_B", "3,null", "4,kept"),
                rows("fid, faccessedbill", "from t_dhc_billaccessed order by fid"));
    }

    @Test
    void billAccessedReportsRejectedUpdate() throws Exception {
        putBillAccessed();

        assertRejectedWritesReported("DhcBillAccessedSupportLayoutUpdateServiceImpl", "t_dhc_billaccessed");
    }

    /**
     * The CSV columns are the plug-in, its table, the table's id column, its code column, and the
     * matched t_dhc_billaccessed column.
     */
    @ParameterizedTest
    @CsvSource(textBlock = LINK_SERVICES)
    void emptyLinkGetsAccessedBillOfItsCode(String service, String table, String id, String code, String matchedColumn)
            throws Exception {
        putLinks(table, id, code, matchedColumn);

        assertTrue(upgrade(service).isSuccess());

        // Row 1 (null) gets 10 and row 2 (0) gets 11. Row 3 has no match and keeps 0, row 4 keeps
        // 99 although its code matches 10, and row 5 has no code and stays null.
        assertEquals(asList("1,10", "2,11", "3,0", "4,99", "5,null"),
                rows(id + ", fbillaccessed", "from " + table + " order by " + id));
    }

    @ParameterizedTest
    @CsvSource(textBlock = LINK_SERVICES)
    void rejectedLinkUpdateIsReported(String service, String table, String id, String code, String matchedColumn)
            throws Exception {
        putLinks(table, id, code, matchedColumn);

        assertRejectedWritesReported(service, table);
    }

    private static void putBillAccessed() {
        insert("insert into t_dhc_billaccessed (fid, faccessedbill, faccessedbillnew) values (?, ?, ?)",
                row(1, null, "bos_a"), row(2, " ", "bos_b"), row(3, null, "bos_none"), row(4, "kept", "bos_a"));
        // The meta table lives on the meta route, which insert does not reach, so DB is called
        // directly.
        DB.executeBatch(DBRoute.meta, "insert into T_META_MAINENTITYINFO (fid, fdentityid) values (?, ?)",
                asList(row("bos_a", "ENT_A"), row("bos_b", "ENT_B")));
    }

    private static void putLinks(String table, String id, String code, String matchedColumn) {
        insert("insert into t_dhc_billaccessed (fid, " + matchedColumn + ") values (?, ?)", row(10, "bill_a"), row(11, "bill_b"));
        insert("insert into " + table + " (" + id + ", " + code + ", fbillaccessed) values (?, ?, ?)",
                row(1, "bill_a", null), row(2, "bill_b", 0), row(3, "bill_none", 0), row(4, "bill_a", 99), row(5, null, null));
    }

    @Test
    void exceptionRecordBillTypeWithQuoteIsMatched() throws Exception {
        // The apostrophe would end an SQL string literal if the value were pasted into query text.
        // The test requires a match and a successful run all the same.
        insert("insert into t_dhc_billaccessed (fid, faccessedbill) values (?, ?)", row(10, "er_o'brien"));
        insert("insert into t_dhc_exceptionrecord (fid, fbilltype, fbillaccessed) values (?, ?, ?)", row(1, "er_o'brien", 0));

        assertTrue(upgrade("DhcExceptionRecordSupportLayoutUpdateServiceImpl").isSuccess());

        assertEquals(asList("1,10"), rows("fid, fbillaccessed", "from t_dhc_exceptionrecord"));
    }
}

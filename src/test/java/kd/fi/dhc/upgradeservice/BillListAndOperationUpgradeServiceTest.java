/*
 * Seeds rows with insert, runs one upgrade plug-in through upgrade, and compares the columns that
 * rows reads back, each row joined by commas with SQL NULL printed as null. The base class
 * truncates every public table of both routes before each test, so each test starts empty. The
 * rejected-write tests add an always-false check constraint to one table, so every row the plug-in
 * inserts or changes there fails.
 */
package kd.fi.dhc.upgradeservice;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Operation entries, subject entry language rows and my-bill-list remapping.
 */
class BillListAndOperationUpgradeServiceTest extends UpgradeServiceTestBase {

    @Test
    void blankOperationsGetEntityAndEachMatchingOperationOneEntryEvenOverTwoRuns() throws Exception {
        insert("insert into t_dhc_billaccessed (fid, fnumber, faccessedbillnew) values (?, ?, ?)",
                row(10, "op_a", "op_a"), row(11, "op_b", "op_b"));
        // Operations 1 and 2 have a bound bill and a null or blank entity. Operation 3 is bound to
        // bill 99, which has no accessed-bill row, so it keeps a null entity and gets no entry.
        // Operations 4 and 5 have no bound bill, only an entity.
        insert("insert into t_dhc_operation (fid, fbindbill, fentity) values (?, ?, ?)",
                row(1, 10, null), row(2, 11, " "), row(3, 99, null), row(4, null, "op_a"), row(5, null, "op_b"));
        // Operation 5 already has an entry for bill 11, so the single expected 5,1,11 row means no
        // duplicate is added.
        insert("insert into t_dhc_operationentry (fid, fentryid, fseq, fbillaccessed) values (?, ?, ?, ?)", row(5, 7, 1, 11));

        // The same expectations hold after each of two runs, so a second run must neither add
        // entries nor change the filled entities.
        for (int run = 1; run <= 2; run++) {
            assertTrue(upgrade("DhcBillOperationSupportLayoutUpdateServiceImpl").isSuccess());

            assertEquals(asList("1,op_a", "2,op_b", "3,null", "4,op_a", "5,op_b"),
                    rows("fid, fentity", "from t_dhc_operation order by fid"));
            assertEquals(asList("1,1,10", "2,1,11", "4,1,10", "5,1,11"),
                    rows("fid, fseq, fbillaccessed", "from t_dhc_operationentry order by fid"));
        }
    }

    /** Either pass failing, the entity update or the entry insert, makes the result unsuccessful. */
    @ParameterizedTest
    @ValueSource(strings = {"t_dhc_operation", "t_dhc_operationentry"})
    void operationReportsRejectedWriteOfEitherPass(String table) throws Exception {
        insert("insert into t_dhc_billaccessed (fid, fnumber, faccessedbillnew) values (?, ?, ?)", row(10, "op_a", "op_a"));
        // Operation 1 needs both an entity and an entry, so whichever table the parameter names
        // has a write to refuse.
        insert("insert into t_dhc_operation (fid, fbindbill, fentity) values (?, ?, ?)", row(1, 10, null));

        assertRejectedWritesReported("DhcBillOperationSupportLayoutUpdateServiceImpl", table);
    }

    @Test
    void subjectEntriesWithoutLanguageRowGetZhCnRowAndOthersAreUntouched() throws Exception {
        insert("insert into t_dhc_subjectentry (fid, fentryid, fpretext, fposttext) values (?, ?, ?, ?)",
                row(1, 100, "pre_a", "post_a"), row(1, 101, "pre_b", "post_b"), row(1, 102, "pre_c", "post_c"));
        // Entry 102 already has an en_US row and gets no zh_CN row. Entries 100 and 101 each get
        // one that copies the entry's own texts.
        insert("insert into t_dhc_subjectentry_l (fpkid, fentryid, flocaleid, fpretext, fposttext) values (?, ?, ?, ?, ?)",
                row("kept", 102, "en_US", "pre_en", "post_en"));

        assertTrue(upgrade("DhcBillSubjectLUpdateServiceImpl").isSuccess());

        assertEquals(asList("100,zh_CN,pre_a,post_a", "101,zh_CN,pre_b,post_b", "102,en_US,pre_en,post_en"),
                rows("fentryid, flocaleid, fpretext, fposttext", "from t_dhc_subjectentry_l order by fentryid"));
        // A null key would fail the <> test, so a count of 2 means both new rows have distinct
        // non-null keys. The alias n is the label rows reads the value by.
        assertEquals(asList("2"), rows("count(distinct fpkid) as n", "from t_dhc_subjectentry_l where fpkid <> 'kept'"));
    }

    @Test
    void expenseBillsWithListedBizItemGetNewAccessedBill() throws Exception {
        // Rows 4 and 5 keep their accessed bills because their bills carry only biz item 5. Row 6
        // points at bill 300 but with accessed bill 1, and it stays unchanged.
        insert("insert into t_dhc_mybilllist (fid, fbillid, fbillaccessed) values (?, ?, ?)",
                row(1, 100, 949889974075934720L), row(2, 200, 949892828467680256L), row(3, 300, 949892941822838784L),
                row(4, 101, 949889974075934720L), row(5, 201, 949892828467680256L), row(6, 300, 1));
        insert("insert into t_er_dailyapplybill (fid, fbizitem) values (?, ?)", row(100, 1585715417744594944L), row(101, 5));
        insert("insert into t_er_dailyreimbursebill (fid) values (?)", row(200), row(201));
        // Bill 200 has one entry row with biz item 5 and one with the listed item, and row 2 is
        // still remapped.
        insert("insert into t_er_dailyreimbursebill_a (fid, fbizitem) values (?, ?)",
                row(200, 5), row(200, 1743583425094283264L), row(201, 5));
        insert("insert into t_er_pubreimbill (fid) values (?)", row(300));
        insert("insert into t_er_pubreimbill_a (fid, fbizitem) values (?, ?)", row(300, 1751504995112475648L));

        assertTrue(upgrade("DhcMyBillListErUpdateServiceImpl").isSuccess());

        assertEquals(asList("1,2071149533970251776", "2,2072425794843475968", "3,2072427615213355008",
                        "4,949889974075934720", "5,949892828467680256", "6,1"),
                rows("fid, fbillaccessed", "from t_dhc_mybilllist order by fid"));
    }

    @Test
    void financeBillsGetAccessedBillAndKindByRequestType() throws Exception {
        insert("insert into t_dhc_mybilllist (fid, fbillid, fbillaccessed, fbillkind) values (?, ?, ?, ?)",
                row(1, 100, 936930535622838272L, 7), row(2, 200, 936930697548016640L, 7), row(3, 201, 936930697548016640L, 7),
                row(4, 300, 936930311470843904L, 7), row(5, 301, 936930311470843904L, 7), row(6, 302, 936930311470843904L, 7));
        insert("insert into t_fr_glrrecbill (fid, frequestbilltype) values (?, ?)", row(100, "C"));
        insert("insert into t_fr_glrpaybill (fid, frequestbilltype) values (?, ?)", row(200, "taxpay"), row(201, "salaryrequest"));
        // Request type A on bill 302 has no target, so row 6 keeps its accessed bill and kind 7.
        // C, salaryrequest and B share one new kind, and taxpay and D share the other.
        insert("insert into t_tk_tallyapplybill (fid, frequestbilltype) values (?, ?)", row(300, "D"), row(301, "B"), row(302, "A"));

        assertTrue(upgrade("DhcMyBillListUpdateServiceImpl").isSuccess());

        assertEquals(asList("1,2064020226730949632,2064058719561763840", "2,2064056887690984448,2064058893180783616",
                        "3,2042231134951255040,2064058719561763840", "4,2064055427066678272,2064058893180783616",
                        "5,2063969674160688128,2064058719561763840", "6,936930311470843904,7"),
                rows("fid, fbillaccessed, fbillkind", "from t_dhc_mybilllist order by fid"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"DhcMyBillListErUpdateServiceImpl", "DhcMyBillListUpdateServiceImpl"})
    void billListRemapReportsRejectedUpdate(String service) throws Exception {
        // Both rows use bill 100, which is seeded in an expense and a finance source table, so
        // either plug-in finds a row to rewrite.
        insert("insert into t_dhc_mybilllist (fid, fbillid, fbillaccessed) values (?, ?, ?)",
                row(1, 100, 949889974075934720L), row(2, 100, 936930535622838272L));
        insert("insert into t_er_dailyapplybill (fid, fbizitem) values (?, ?)", row(100, 1585715417744594944L));
        insert("insert into t_fr_glrrecbill (fid, frequestbilltype) values (?, ?)", row(100, "C"));

        assertRejectedWritesReported(service, "t_dhc_mybilllist");
    }
}

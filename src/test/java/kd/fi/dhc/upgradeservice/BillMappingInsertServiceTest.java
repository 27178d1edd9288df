/*
 * Checks that the mapping-insert plug-ins copy each source bill's mapping and language rows to its
 * target bills. For a source that has a subject, the plug-ins also copy the subject with its
 * language row and entries. putTemplates seeds the sources, and putOldMapping seeds a row a target
 * already had. assertCopied then reads each target through joins and requires exactly the copied
 * rows.
 */
package kd.fi.dhc.upgradeservice;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The template mapping rows and subject of each source bill copied to its target bills.
 */
class BillMappingInsertServiceTest extends UpgradeServiceTestBase {
    /**
     * Only the first target has the subject, because the tests pass that target's source as
     * subjectSource as well as among the sources.
     */
    private static final Object[][] ER_TARGETS = {
            {2071149533970251776L, "招待会议申请单", "er_dailyapply_standard", true},
            {2072425794843475968L, "招待会议报销单", "er_dailyreim_standard", false},
            {2072427615213355008L, "招待会议报销单（对公）", "er_publicreim_standard", false}};

    @Test
    void erBillMappingIsCopiedToItsTargetBill() throws Exception {
        putTemplates(949889974075934720L, 949889974075934720L, 949892828467680256L, 949892941822838784L);
        putOldMapping(2071149533970251776L);

        assertTrue(upgrade("DhcBillMappingErBillInsertServiceImpl").isSuccess());

        assertCopied(ER_TARGETS);
        // assertCopied finds no old row for this target, and this line shows its language row is
        // gone too.
        assertEquals(emptyList(), rows("fid", "from t_dhc_billmapping_l where fid = 900"));
    }

    @Test
    void scenarioBillMappingIsCopiedToEachOfItsTargetBills() throws Exception {
        putTemplates(936930311470843904L, 936930311470843904L, 936930697548016640L, 936930535622838272L);
        putOldMapping(2064055427066678272L);

        assertTrue(upgrade("DhcBillMappingInsertServiceImpl").isSuccess());

        // Two targets expect the subject here, because both take their mapping from the subject
        // source.
        assertCopied(new Object[][] {
                {2063969674160688128L, "薪酬计提报账单", "fr_salary_provision", true},
                {2064055427066678272L, "税金计提报账单", "fr_tax_provision", true},
                {2042231134951255040L, "薪酬发放报账单", "fr_salarypay_requestbill", false},
                {2064056887690984448L, "税金缴纳报账单", "fr_taxpay_requestbill", false},
                {2064020226730949632L, "薪酬代垫收款报账单", "fr_salarysubstitute_bill", false}});
    }

    @Test
    void secondRunReplacesTargetMappingRowsInsteadOfAddingToThem() throws Exception {
        putTemplates(949889974075934720L, 949889974075934720L, 949892828467680256L, 949892941822838784L);

        assertTrue(upgrade("DhcBillMappingErBillInsertServiceImpl").isSuccess());
        // Target ids lie above 2000000000000000000 and all source ids below it, so this reads only
        // copied rows.
        List<String> firstIds = rows("fid", "from t_dhc_billmapping where fbill > 2000000000000000000");
        assertTrue(upgrade("DhcBillMappingErBillInsertServiceImpl").isSuccess());

        assertCopied(ER_TARGETS);
        // Casting to Object keeps the array as one bound text array instead of spreading it over
        // the varargs. No match means every first-run row was replaced.
        assertEquals(emptyList(), rows("fid", "from t_dhc_billmapping where fid::text = any(?)", (Object) firstIds.toArray(new String[0])));
    }

    @Test
    void rejectedMappingInsertIsReported() throws Exception {
        putTemplates(949889974075934720L, 949889974075934720L, 949892828467680256L, 949892941822838784L);

        assertRejectedWritesReported("DhcBillMappingErBillInsertServiceImpl", "t_dhc_billmapping");
    }

    @Test
    void sourceBillsWithoutTemplatesLeaveTargetMappingAsItWas() throws Exception {
        putOldMapping(2071149533970251776L);

        assertTrue(upgrade("DhcBillMappingErBillInsertServiceImpl").isSuccess());

        // With no source rows nothing is copied, so row 900 keeps its number and target unchanged.
        assertEquals(asList("900,old,2071149533970251776"), rows("fid, fnumber, fbill", "from t_dhc_billmapping"));
    }

    /**
     * One amount mapping row with a language row for every source bill; subjectSource also gets a
     * billsubject row pointing to subject 500, which has a language row and two entries with theirs.
     */
    private static void putTemplates(long subjectSource, long... sources) {
        String mapping = "insert into t_dhc_billmapping (fid, fbillname, fbillnumber, fname, fnumber, fmappingnumber, fsequence, fbill) values (?, ?, ?, ?, ?, ?, ?, ?)";
        String mappingL = "insert into t_dhc_billmapping_l (fpkid, fid, flocaleid, fname, fbillname, fmappingname) values (?, ?, ?, ?, ?, ?)";
        // Each source gets fid i + 1 (1 to 3 in these tests), below the subject row's 100 and the
        // old row's 900.
        for (int i = 0; i < sources.length; i++) {
            insert(mapping, row(i + 1, "source", "src", "金额", "amount", "famount", 2, sources[i]));
            insert(mappingL, row("l" + i, i + 1, "zh_CN", "金额", "source", "amount"));
        }
        // fmappingnumber holds the subject id 500 as text, which assertCopied joins on after
        // casting fid to text.
        insert(mapping, row(100, "source", "src", "主题", "billsubject", "500", 1, subjectSource));
        insert(mappingL, row("l100", 100, "zh_CN", "主题", "source", "subject"));
        insert("insert into t_dhc_billsubject (fid, fenable, fbillname, fremark, fmasterid, fbillnumber, fstatus, fnumber) values (?, ?, ?, ?, ?, ?, ?, ?)",
                row(500, "1", "source", "remark", 500, "src", "C", "SUB1"));
        insert("insert into t_dhc_billsubject_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", row("s500", 500, "zh_CN", "主题名"));
        // The entry rows hold pre_ and post_ texts while their language rows hold different ones.
        // This lets assertCopied tell that pre text comes from the entry and post text from its
        // language row.
        insert("insert into t_dhc_subjectentry (fid, fentryid, fseq, fposttext, frulefieldid, fmark, fpretext) values (?, ?, ?, ?, ?, ?, ?)",
                row(500, 600, 1, "post_1", "rule_1", "mark_1", "pre_1"), row(500, 601, 2, "post_2", "rule_2", "mark_2", "pre_2"));
        insert("insert into t_dhc_subjectentry_l (fpkid, fentryid, flocaleid, fpretext, fposttext) values (?, ?, ?, ?, ?)",
                row("e600", 600, "zh_CN", "前_1", "后_1"), row("e601", 601, "zh_CN", "前_2", "后_2"));
    }

    private static void putOldMapping(long target) {
        insert("insert into t_dhc_billmapping (fid, fnumber, fbill) values (?, ?, ?)", row(900, "old", target));
        insert("insert into t_dhc_billmapping_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", row("l900", 900, "zh_CN", "old"));
    }

    /** Each target: {fbill, fbillname, fbillnumber, whether its source has the subject}. */
    private static void assertCopied(Object[][] targets) {
        for (Object[] target : targets) {
            String bill = target[1] + "," + target[2];
            boolean subject = (Boolean) target[3];
            // Ordered by fnumber, amount comes before billsubject. Each copied row takes the
            // target's bill name and number but keeps the source's number and sequence.
            assertEquals(subject ? asList(bill + ",amount,2", bill + ",billsubject,1") : asList(bill + ",amount,2"),
                    rows("fbillname, fbillnumber, fnumber, fsequence",
                            "from t_dhc_billmapping where fbill = ? order by fnumber", target[0]));
            assertEquals(subject ? asList("金额,amount", "主题,subject") : asList("金额,amount"),
                    rows("l.fname, l.fmappingname", "from t_dhc_billmapping_l l join t_dhc_billmapping m on m.fid = l.fid where m.fbill = ? order by m.fnumber", target[0]));
            if (subject) {
                // A copied subject is one whose id is its own master id and is not template 500,
                // reached through the target's mapping number.
                String newSubject = "from t_dhc_billmapping m join t_dhc_billsubject s on s.fid::text = m.fmappingnumber and s.fmasterid = s.fid and s.fid <> 500";
                assertEquals(asList(bill + ",SUB1,remark,主题名"), rows("s.fbillname, s.fbillnumber, s.fnumber, s.fremark, l.fname",
                        newSubject + " join t_dhc_billsubject_l l on l.fid = s.fid where m.fbill = ?", target[0]));
                assertEquals(asList("1,pre_1,rule_1,后_1", "2,pre_2,rule_2,后_2"), rows("e.fseq, e.fpretext, e.frulefieldid, l.fposttext",
                        newSubject + " join t_dhc_subjectentry e on e.fid = s.fid join t_dhc_subjectentry_l l on l.fentryid = e.fentryid where m.fbill = ? order by e.fseq", target[0]));
            }
        }
    }
}

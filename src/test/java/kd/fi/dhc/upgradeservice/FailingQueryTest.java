/*
 * Renames each plug-in's table away so that the plug-in's query on it fails, then renames it back
 * in assertFailureReported's finally block, so the next case and the next truncation find it.
 * PostgreSQL names a missing table in quotes followed by does not exist.
 */
package kd.fi.dhc.upgradeservice;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Every plug-in reports a failed first query as unsuccessful, with the database's message.
 */
class FailingQueryTest extends UpgradeServiceTestBase {

    @ParameterizedTest
    @CsvSource({
            "DhcBillAccessedSupportLayoutUpdateServiceImpl, t_dhc_billaccessed",
            "DhcBillClassificationSupportLayoutUpdateServiceImpl, t_dhc_billidentry",
            "DhcBillDataInitRecordSupportLayoutUpdateServiceImpl, t_dhc_datainitrecord",
            "DhcBillDataInitSupportLayoutUpdateServiceImpl, t_dhc_billdatainit",
            "DhcBillMappingErBillInsertServiceImpl, t_dhc_billmapping",
            "DhcBillMappingInsertServiceImpl, t_dhc_billmapping",
            "DhcBillOperationSupportLayoutUpdateServiceImpl, t_dhc_operation",
            "DhcBillSubjectLUpdateServiceImpl, t_dhc_subjectentry",
            "DhcExceptionRecordSupportLayoutUpdateServiceImpl, t_dhc_exceptionrecord",
            "DhcMyBillListErUpdateServiceImpl, t_dhc_mybilllist",
            "DhcMyBillListSupportLayoutUpdateServiceImpl, t_dhc_mybilllist",
            "DhcMyBillListUpdateServiceImpl, t_dhc_mybilllist"})
    void failingQueryMakesResultUnsuccessfulWithItsMessage(String service, String table) throws Exception {
        // For t_dhc_operation the expected text is "t_dhc_operation" does not exist, with the
        // quotes escaped in Java.
        assertFailureReported(service, "alter table " + table + " rename to " + table + "_away",
                "alter table " + table + "_away rename to " + table, "\"" + table + "\" does not exist");
    }
}
